package dk.torlatro.app;

import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.font.Font;
import dk.torlatro.rflib.font.TextRenderer;
import dk.torlatro.rflib.font.TextureCache;

/**
 * A sprite button that moves from a start to an end position. Every constructed item is appended
 * to the static widget list.
 */
public final class MenuItem
{
    // All created items, in creation order
    private static MenuItem[] widgets;

    // Item chosen by setSelected
    private static MenuItem focused;

    public static int randomMask = 2000;
    public static int minRandom = 500;

    // Font and selected-index state shared across all items
    private static int selectedFont = 1;
    private static int selectedIndex = -1;

    // Computed layout: physical pixel size used for hit testing; half sizes for centering
    public int scaledHeight;
    public int currentX;
    public int currentY;
    public int scaledWidth;
    public int halfWidth;
    public int halfHeight;

    // Position interpolation: start and end pixel coordinates
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    // Label text position, centered on the sprite
    private int textX;
    private int textY;

    private boolean finished;
    private int duration;          // total transition duration in ms
    private long startTime;

    // 16.16 fixed-point scale factors (65536 = 1.0)
    private int scaleX;
    private int scaleY;
    private int normalState;
    private int selectedState;

    // Active state index (one of normalState / selectedState)
    private int currentState;

    // Font index currently in use for the label
    private int fontIndex;

    public boolean visible;

    // Optional text label (only for buttons created with a label string)
    private String label;

    public MenuItem(int stateNormal, int stateSelected)
    {
        this.scaleX = 65536;
        this.scaleY = 65536;
        this.normalState = stateNormal;
        this.selectedState = stateSelected;
        this.currentState = this.normalState;
        this.visible = true;
        // Registration order sets the index that setSelected and getSelected use.
        widgets = appendWidget(widgets, this);
        // layout() sizes the item from currentState and the scales, so both must be set before
        // this call.
        layout();
    }

    public MenuItem(int startPctX, int startPctY, int endPctX, int endPctY, int durationMs, int stateNormal, int stateSelected)
    {
        this.scaleX = 65536;
        this.scaleY = 65536;
        this.normalState = stateNormal;
        this.selectedState = stateSelected;
        this.currentState = this.normalState;
        this.visible = true;
        widgets = appendWidget(widgets, this);
        layout();
        // setBounds runs after layout. It only sets the motion targets and does not change the
        // size.
        setBounds(startPctX, startPctY, endPctX, endPctY, durationMs);
    }

    public MenuItem(int startPctX, int startPctY, int endPctX, int endPctY, int durationMs, int stateNormal, int stateSelected, String labelText)
    {
        this.scaleX = 65536;
        this.scaleY = 65536;
        this.label = labelText;
        this.normalState = stateNormal;
        this.selectedState = stateSelected;
        this.currentState = this.normalState;
        this.visible = true;
        widgets = appendWidget(widgets, this);
        layout();
        setBounds(startPctX, startPctY, endPctX, endPctY, durationMs);
    }

    public static int getSelected()
    {
        return selectedIndex;
    }

    /**
     * The index must be a valid position in the registration list. After clearAll the list is null
     * and this call throws.
     */
    public static void setSelected(int index)
    {
        selectedIndex = index;
        focused = widgets[index];
    }

    // Configures position interpolation from percentage-of-screen coordinates.
    // Screen percentages are converted to the 320x480 game canvas: px = pct*320/100
    private void setBounds(int startPctX, int startPctY, int endPctX, int endPctY, int durationMs)
    {
        // Percentages map onto the 320x480 canvas. For example, 50% x gives 160 and 25% y gives
        // 120.
        this.startX = (startPctX * 320) / 100;
        this.startY = (startPctY * 480) / 100;
        this.endX = (endPctX * 320) / 100;
        this.endY = (endPctY * 480) / 100;
        this.duration = durationMs;
        // A start time of -1 defers the clock stamp to the first update call.
        this.startTime = -1L;
        this.finished = false;
    }

    public static boolean isTapped(MenuItem item)
    {
        if (focused != null)
        {
            return focused.equals(item);
        }
        return false;
    }

    public static MenuItem[] appendWidget(MenuItem[] arr, MenuItem item)
    {
        MenuItem[] result;
        if (arr == null)
        {
            result = new MenuItem[] { item };
        }
        else
        {
            int n = arr.length;
            result = new MenuItem[n + 1];
            int i = 0;
            while (i < n)
            {
                result[i] = arr[i];
                i++;
            }
            result[n] = item;
        }
        return result;
    }

    // Removes all registered widgets and resets selection.
    public static void clearAll()
    {
        // focused is left unchanged here, so isTapped still matches the last selected item.
        widgets = null;
        selectedIndex = -1;
    }

    // Computes physical scaled size and half-dimensions from the current state's texture.
    // Called on construction.
    private void layout()
    {
        // The texture size is moved to 16.16, scaled, then shifted back. A 100 px texture at 65536
        // stays 100, and at 32768 it becomes 50.
        this.scaledWidth = (SpriteAnimator.multiplyFixed(TextureCache.getWidth(this.currentState) << 16, this.scaleX) >> 16);
        this.scaledHeight = (SpriteAnimator.multiplyFixed(TextureCache.getHeight(this.currentState) << 16, this.scaleY) >> 16);
        this.halfWidth = this.scaledWidth >> 1;
        this.halfHeight = this.scaledHeight >> 1;
    }

    // Advances position interpolation from start to end over `duration` ms.
    // Also updates textX/textY so the label tracks the sprite.
    public final void update(long currentTimeMs)
    {
        if (!this.finished)
        {
            if (this.startTime == -1L)
            {
                // The start is stamped from System.currentTimeMillis, so the caller's
                // currentTimeMs must come from the same clock.
                this.startTime = System.currentTimeMillis();
            }
            int elapsed = (int) (currentTimeMs - this.startTime);
            this.currentX = BoundedCounter.interpolate(2, this.startX, this.endX, elapsed, this.duration);
            this.currentY = BoundedCounter.interpolate(2, this.startY, this.endY, elapsed, this.duration);
            // interpolate returns exactly end once elapsed reaches duration, so this equality
            // always ends the motion.
            if (this.currentX == this.endX && this.currentY == this.endY)
            {
                this.finished = true;
            }
            if (this.label != null)
            {
                // The label is placed half a line above the center and then lowered by 5% of the
                // line height. With a height of 20 that is -10 + 1.
                this.textY = this.currentY - (Font.lineHeight[this.fontIndex] >> 1) + (Font.lineHeight[this.fontIndex] * 5) / 100;
                this.textX = this.currentX - (Font.measureWidth(this.label, this.fontIndex) >> 1);
            }
        }
    }

    // Selects the active state (true = selectedState, false = normalState) and font.
    public final void setPressed(boolean active)
    {
        if (active)
        {
            this.currentState = this.selectedState;
            this.fontIndex = selectedFont;
        }
        else
        {
            this.currentState = this.normalState;
            this.fontIndex = 0;
        }
    }

    // Draws the sprite at its interpolated position and, if set, its text label.
    public final void draw()
    {
        if (this.visible)
        {
            TextureCache.drawScaledXY(this.currentState, this.currentX, this.currentY, this.scaleX, this.scaleY);
            if (this.label != null)
            {
                TextRenderer.drawText(this.textX, this.textY, this.label, this.fontIndex);
            }
        }
    }

    // Returns true when the pointer lies within the item's bounding box.
    public final boolean isTriggered()
    {
        if (this.visible)
        {
            // The box is centered on currentX and currentY, using the sizes from layout.
            return ScrollController.hitTest(this.currentX - this.halfWidth, this.currentY - this.halfHeight, this.scaledWidth, this.scaledHeight);
        }
        return false;
    }
}
