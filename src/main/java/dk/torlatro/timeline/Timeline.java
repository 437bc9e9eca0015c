/*
 * Loads a keyframe animation from a BfcFile record and plays it on a set of Track objects. create
 * reads the header and a flat short array of commands, preloads the audio the commands name, and
 * resets to the start. advance then adds elapsed time, runs each command whose start frame has
 * been reached, re-runs interpolated commands still in progress, and loops back to loopStart when
 * looping is set. moveTracks draws the tracks in the current order, which commands can rearrange;
 * elapsed counts ten units per frame.
 */
package dk.torlatro.timeline;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.font.TextureCache;
import dk.torlatro.rflib.io.BfcFile;

public final class Timeline {
    private short[] commands;
    private short[] activeIndices;
    private int     cursor;
    private int     elapsed;
    private int     frame;
    private int     length;
    private int     loopLength;
    private Track[] tracks;
    private short[] order;
    private int[]   trackIndex;
    private boolean looping;
    private int     loopStart;

    /**
     * The selected file is read in a fixed order: length in frames, a flag byte whose bit 0
     * enables looping, the track count, loopStart only when looping, the number of active slots,
     * then the command count and the commands.
     */
    public static Timeline create(short fileId) {
        BfcFile.selectFile( fileId );
        Timeline timeline = new Timeline();
        timeline.length = BfcFile.readShort();
        // Length and loop start are kept in elapsed units, ten per frame, so 30 frames give 300.
        timeline.loopLength = timeline.length * 10;
        timeline.looping = ( BfcFile.readUnsignedByte() & 1 ) > 0;
        int trackCount = BfcFile.readUnsignedByte();
        timeline.order = new short[trackCount];
        timeline.trackIndex = new int[trackCount];
        timeline.tracks = new Track[trackCount];
        int i = 0;
        while( i < trackCount ) {
            timeline.tracks[i] = new Track();
            timeline.order[i] = ( short )i++;
        }
        if( timeline.looping )
            timeline.loopStart = ( short )BfcFile.readUnsignedShort() * 10;
        short slotCount = BfcFile.readShort();
        timeline.activeIndices = new short[slotCount];
        short commandCount = BfcFile.readShort();
        timeline.commands = new short[commandCount];
        i = 0;
        while( i < timeline.commands.length ) {
            timeline.commands[i] = BfcFile.readShort();
            ++i;
        }
        timeline.elapsed = 0;
        timeline.frame = 0;
        timeline.cursor = 0;
        i = 0;
        while( i < timeline.activeIndices.length ) {
            timeline.activeIndices[i] = -1;
            ++i;
        }
        // Instant commands (type 15) take 3 shorts, interpolated ones take 5
        i = 0;
        while( i < timeline.commands.length ) {

            // The first short of each command packs the track in its high byte, the type in bits 4
            // to 7 and the sub-command in bits 0 to 3; instant sub 0 commands on track 255 play
            // audio, so their sounds are loaded here ahead of playback.
            if( ( timeline.commands[i + 0] & 0xf0 ) >> 4 == 15 ) {
                if( ( ( timeline.commands[i + 0] & 0xff00 ) >> 8 ) == 255 && ( ( timeline.commands[i + 0] & 0xf ) >> 0 ) == 0 )
                    AudioManager.load( timeline.commands[i + 2] );
                i += 3;

            } else {
                i += 5;

            }
        }
        timeline.reset( 0 );
        return timeline;
    }

    private static void dispatchGlobal(int command, int value) {
        if( command == 0 )
            AudioManager.play( value );
        else if( command == 1 )
            AudioManager.stopGroup( value );
    }

    /**
     * Restarts from frame 0 and replays up to startFrame modulo loopLength through advance, so
     * commands before that point take effect again.
     */
    private void reset(int startFrame) {
        elapsed = 0;
        frame = 0;
        cursor = 0;
        int i2 = 0;
        while( i2 < tracks.length ) {
            tracks[i2].reset();
            order[i2] = ( short )i2++;
        }
        i2 = 0;
        while( i2 < activeIndices.length ) {
            activeIndices[i2] = -1;
            ++i2;
        }
        advance( startFrame % loopLength );
    }

    // Returns true for interpolated commands, false for instant ones
    private boolean executeCommand(int index) {
        int track = ( commands[index + 0] & 0xff00 ) >> 8;
        int type = ( commands[index + 0] & 0xf0 ) >> 4;
        int sub = ( commands[index + 0] & 0xf ) >> 0;
        boolean result;
        if( type == 15 ) {
            if( track == 255 )
                dispatchGlobal( sub, commands[index + 2] );
            else if( track != 254 )
                if( sub == 7 ) {
                    short shift = commands[index + 2];
                    int pos = 0;
                    while( true ) {
                        if( pos >= order.length ) {
                            pos = 0;
                            break;
                        }
                        if( order[pos] == track )
                            break;
                        ++pos;
                    }
                    int target = pos + shift;
                    if( shift < 0 ) {
                        for( int k = pos; k > target; k-- )
                            order[k] = order[k - 1];

                    }
                    if( shift > 0 )
                        while( pos < target ) {
                            order[pos] = order[pos + 1];
                            pos++;
                        }
                    order[target] = ( short )track;
                } else
                    tracks[track].setProperty( sub, commands[index + 2] );
            result = false;
        } else {
            // Interpolated commands hold start frame, from value, end frame and to value. The
            // scale subs 3, 9 and 10 are masked to unsigned 16 bits so values above 32767 do not
            // turn negative.
            int startDelta = frame - commands[index + 1];
            int span = commands[index + 3] - commands[index + 1];
            int from = commands[index + 2];
            int to = commands[index + 4];
            if( sub == 3 || sub == 9 || sub == 10 ) {
                from &= 65535;
                to &= 65535;
            }
            int value = BoundedCounter.interpolate( type, from, to, startDelta, span );
            if( track == 255 )
                dispatchGlobal( sub, ( value ) );
            else if( track != 254 )
                tracks[track].setProperty( sub, ( short )value );
            result = true;
        }

        return result;
    }

    /**
     * On a real track, sub 0 sets its sprite through Track.setProperty, so this loads every sprite
     * texture named by an instant command; 255 and 254 are skipped because they are not tracks.
     */
    public final void prepareResources() {
        int i = 0;
        while( i < commands.length ) {
            if( ( commands[i + 0] & 0xf0 ) >> 4 == 15 ) {
                if( ( ( commands[i + 0] & 0xf ) >> 0 ) == 0 ) {
                    int track = ( commands[i + 0] & 0xff00 ) >> 8;
                    if( track != 255 && track != 254 )
                        TextureCache.loadTexture( commands[i + 2] );
                }
                i += 3;
            } else {
                i += 5;
            }
        }
    }

    /**
     * Tracks are drawn in the sequence held in order, at origin x, y.
     */
    public final void moveTracks(int x, int y, int z) {
        int n = 0;
        while( n < trackIndex.length ) {
            tracks[order[n]].draw( x, y, false, 0 );
            ++n;
        }
    }

    public final boolean advance(int delta) {

        boolean done;
        // Once the last frame is reached on a timeline that does not loop, nothing runs and true
        // is returned.
        if( frame >= length ) {
            done = true;
        } else {
            elapsed += delta;
            frame = elapsed / 10;
            if( looping && frame >= length ) {
                // Past the end, reset replays into the new loop: with length 30, loopStart 50 and
                // elapsed 320, reset(70) ends at frame 7, and the rest of this call continues from
                // that state.
                reset( loopStart + elapsed - loopLength );
            }
            int i1 = 0;
            // Rebuilt on each call so trackIndex maps every track number to its position in order.
            while( i1 < trackIndex.length ) {
                trackIndex[( order[i1] )] = i1++;
            }
            i1 = 0;
            // Interpolated commands still in progress are evaluated again, and a slot is freed
            // once the frame reaches the command's end frame.
            while( i1 < activeIndices.length ) {
                if( activeIndices[i1] >= 0 ) {
                    executeCommand( activeIndices[i1] );
                    if( frame >= commands[activeIndices[i1] + 3] ) {
                        activeIndices[i1] = -1;
                    }
                }
                ++i1;
            }
            // Commands run in array order while their start frame has been reached, so they must
            // be stored by start frame. An interpolated command that has not finished takes the
            // first free slot; if no slot is free it runs only this once.
            while( cursor < commands.length && frame >= commands[cursor + 1] ) {
                if( executeCommand( cursor ) ) {
                    if( frame < commands[cursor + 3] ) {
                        i1 = 0;
                        while( i1 < activeIndices.length ) {
                            if( activeIndices[i1] == -1 ) {
                                activeIndices[i1] = ( short )cursor;
                                break;
                            }
                            i1++;
                        }
                    }
                    cursor += 5;
                    continue;
                }
                cursor += 3;
            }
            done = frame >= length;

        }
        return done;
    }

}
