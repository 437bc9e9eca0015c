/*
 * Holds the display state of one animated sprite and draws it through TextureCache. Timeline sets
 * its fields by property number through setProperty and calls draw each frame; reset restores the
 * defaults of scale 4096, alpha 255 and enabled.
 */
package dk.torlatro.timeline;

import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.data.TrigTable;
import dk.torlatro.rflib.font.TextureCache;

public final class Track {
    private static final int SCALE = SpriteAnimator.divideFixed( 65536, 5592405 );
    private short sprite;
    private short posX;
    private short posY;
    private int   baseScale;
    private int   scaleX;
    private int   scaleY;
    private short rotation;
    private boolean flipped;
    private boolean enabled;
    private short alpha;


    public Track () {
        reset();
    }


    public final void reset() {
        sprite = 0;
        posX = 0;
        posY = 0;
        baseScale = 4096;
        scaleX = baseScale;
        scaleY = baseScale;
        rotation = 0;
        flipped = false;
        enabled = true;
        alpha = 255;
    }

    /**
     * posX and posY are multiplied by SCALE and shifted down 16 to give the offset from x, y. A
     * non-zero angle rotates that offset with TrigTable and adds to the track's own rotation: 300
     * plus 90 gives 390, which becomes 30, while a sum of exactly 360 is kept.
     */
    public final void draw(int x, int y, boolean mirrored, int angle) {

        if( enabled ) {
            int scaledX = posX * SCALE;
            int scaledY = posY * SCALE;
            // Scales are shifted left 4 before being passed as sizes, so the default 4096 becomes
            // 65536.
            int sizeX = scaleX << 4;
            int sizeY = scaleY << 4;
            short rot = rotation;
            int drawX;
             int drawY;
             int drawRot;
            if( angle != 0 ) {
                if( angle >= 360 )
                    angle %= 360;
                int cosV = TrigTable.cos( angle );
                int sinV = TrigTable.sin( angle );
                drawX = ( SpriteAnimator.multiplyFixed( scaledX, sinV ) - SpriteAnimator.multiplyFixed( scaledY, cosV ) >> 16 ) + x;
                drawY = ( SpriteAnimator.multiplyFixed( scaledX, cosV ) + SpriteAnimator.multiplyFixed( scaledY, sinV ) >> 16 ) + y;
                int rotSum = rot + angle;
                drawRot = rotSum > 360 ? rotSum % 360 : rotSum;
            } else {
                drawRot = rot;
                drawY = ( scaledY >> 16 ) + y;
                drawX = ( scaledX >> 16 ) + x;
            }
            short alpha = this.alpha;
            TextureCache.drawSpriteFull( sprite, drawX, drawY, flipped, drawRot, alpha, sizeX, sizeY );
        }
    }

    public final void setProperty(int property, short value) {

        boolean on = true;
        switch( property ) {
            case 0:
                sprite = value;
                break;
            case 1:
                posX = value;
                break;
            case 2:
                posY = value;
                break;
            case 3:
                baseScale = value & '\uffff';
                scaleX = baseScale;
                scaleY = baseScale;
                break;
            case 4:
                // An angle out of range is brought into 0 to 359 after adding 36000: -90 becomes
                // 270 and 450 becomes 90.
                rotation = value < 360 && value >= 0 ? value: ( short )( ( 100 * 360 + value ) % 360 );
                break;
            case 5:
                // Only the value 1 turns flipping or visibility on; any other value turns it off.
                flipped = value == 1 ? on: false;
                break;
            case 6:
                enabled = value == 1 ? on: false;
                break;
            // Timeline treats property 7 as a draw-order change, so it has no effect here.
            case 7:
            default:
                break;
            case 8:
                alpha = value;
                break;
            case 9:
                scaleX = value & '\uffff';
                break;
            case 10:
                scaleY = value & '\uffff';
        }
    }
}
