/*
 * Keeps a shared table of media players, one per sound slot, and tracks one of them as the current
 * sound through static methods. init sizes the table and sets the loop mode, and loadSound fills
 * slots from streams. play realizes, prefetches and starts a slot and makes it current. The pause,
 * rewind and close methods act only on that current slot. status records the last command given,
 * while playingState asks the player itself. init must run before loadSound, and play does nothing
 * while enabled is false.
 */
package app.audio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer
{
    /**
     * MIME strings a caller can pass as the mime_type of loadSound, which hands them on to
     * Manager.createPlayer.
     */
    public static final String
            MIME_WAV = "audio/X-wav",
            MIME_MIDI = "audio/midi",
            MIME_AMR = "audio/amr";
    
    /**
     * Loop modes given to init; play checks only TYPE_PLAIN, which deallocates the previous
     * player, and TYPE_LOOP, which rewinds to 0 when switching slots after a stop.
     */
    public static final byte 
            TYPE_PLAIN = 0x00, TYPE_LOOP = 0x01, TYPE_STREAM = 0x02;
    
    public static final byte 
            STATE_PLAYING = 0x00, STATE_PAUSED = 0x01, STATE_STOPPED = 0x02;

    /**
     * Last command issued, not the player's real state; play reads STATE_STOPPED here to decide
     * whether to rewind before starting.
     */
    private static byte status = STATE_STOPPED;
    
    private static Player[] players = null;
    
    /**
     * -1 means no sound has been made current since init.
     */
    private static int currentIndex = -1;
    
    private static byte loopMode = TYPE_LOOP;
    
    public static boolean enabled = true; //if sound is disabled or not
    
    /**
     * soundsNumber fixes the valid slot indexes as 0 to soundsNumber-1, and no slot is current
     * afterwards.
     */
    public static void init(int soundsNumber, byte soundType)
    {
        status = STATE_STOPPED;
        currentIndex = -1;
        players = new Player[soundsNumber];
        loopMode = soundType;
    }
    
    public static void loadSound(int index, InputStream inputStream, String mime_type)
    {
        if(players == null)
        {
            throw new IllegalStateException("you must call method init before you call method setSounds");
        }
        try {
            // A player already in the slot is closed first, so reloading a slot releases the old
            // player's resources.
            if(players[index] != null)
            {
                players[index].close();
                players[index] = null;
            }
            // If creation fails, the slot stays null because it was cleared above; a bad index is
            // also caught and printed, since the catch takes every Exception.
            players[index] = Manager.createPlayer(inputStream, mime_type);
        } catch (Exception e) {e.printStackTrace();}
    }
    
    //method that stop the playing sound setting the media time at -1
    public static void rewindCurrent()
    {
        if(players == null || currentIndex < 0 || currentIndex >= players.length)
        {
            return;
        }
        try {
            stopCurrent();
            status = STATE_STOPPED;
            // Stopping a started player returns it to PREFETCHED, so this check passes right after
            // stopCurrent and the media time is reset to the start.
            if(players[currentIndex].getState() == Player.PREFETCHED)
            {
                players[currentIndex].setMediaTime(-1);
            }
        } catch (MediaException e) {return;}
    }
    
    /**
     * After closing, the slot must be refilled with loadSound before it can play again, while
     * currentIndex still points at it.
     */
    public static void closeSound()
    {
        SoundPlayer.rewindCurrent();
        players[currentIndex].close();
        players[currentIndex] = null;
    }
    
    public static void pauseCurrent()
    {
        stopCurrent();
        // Unlike rewindCurrent, the media time is kept, and the PAUSED status makes play skip its
        // rewind so the sound resumes where it stopped.
        status = STATE_PAUSED;
    }
    
    private static void stopCurrent()
    {
        if(players == null || currentIndex < 0 || currentIndex >= players.length)
        {
            return;
        }
        try {
            if(players[currentIndex] != null)
            {
                // Only a running player is stopped; a stopped player falls back to PREFETCHED,
                // ready to start again.
                if(players[currentIndex].getState() == Player.STARTED)
                {
                    players[currentIndex].stop();
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }
    
    //play a sound
    public static void play(int index, int loop)
    {
        // The first branch runs when a current slot exists and is not running, which also covers
        // replaying or resuming the current slot. The second runs when the request differs from
        // the current slot. Asking for the slot that is already running matches neither, so
        // nothing happens.
        if(!enabled)
        {
            return;
        }
        if(players == null) return;
        if(players.length == 0) return;
        try
        {
            if((currentIndex != -1) && (players[index] != null) && (players[currentIndex] != null)
                    && (players[currentIndex].getState() != Player.STARTED))
            {
                // MMAPI takes a loop count of -1 as endless repetition.
                players[index].setLoopCount(loop);
                if(loopMode == TYPE_PLAIN)
                {
                    players[currentIndex].deallocate();
                }
                // Each check rereads the state, so one call walks UNREALIZED to REALIZED to
                // PREFETCHED and then starts, skipping steps already done.
                if(players[index].getState() == Player.UNREALIZED)
                {
                    players[index].realize();
                }
                if(players[index].getState() == Player.REALIZED)
                {
                    players[index].prefetch();
                }
                // Rewinding only after a stop, never after a pause, lets a paused sound resume.
                if(status == STATE_STOPPED && (loopMode != TYPE_PLAIN))
                {
                    players[index].setMediaTime(-1);
                }
                if(players[index].getState() == Player.PREFETCHED)
                {
                    players[index].start();
                }
                status = STATE_PLAYING;
                currentIndex = index;
            }
            else if((currentIndex != index) && (players[index] != null))    
            {
                // Every other running player is stopped so that only the requested slot is heard.
                for(int i=0; i<players.length; i++)
                {
                    if((index != i) && (players[i] != null))
                    {
                        if(players[i].getState() == Player.STARTED)
                        {
                            players[i].stop();
                        }
                    }
                }            
                players[index].setLoopCount(loop);
                if(players[index].getState() == Player.UNREALIZED)
                {
                    players[index].realize();
                }
                if(players[index].getState() == Player.REALIZED)
                {
                    players[index].prefetch();
                }
                if(status == STATE_STOPPED && loopMode == TYPE_LOOP)
                {
                    players[index].setMediaTime(0);
                }
                if(players[index].getState() == Player.PREFETCHED)
                {
                    players[index].start();
                }
                status = STATE_PLAYING;
                currentIndex = index;
            }
        }
        catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Needs a current slot, because currentIndex is used directly as the index; the value is in
     * microseconds.
     */
    public static long getCurrentDuration()
    {
        return players[currentIndex].getDuration();
    }
    
    public static long getPosition()
    {
        return players[currentIndex].getMediaTime();
    }
    
    public static byte playingState()
    {
        // Reports the player's actual state rather than the last command, so a paused player reads
        // as STOPPED.
        // Before any sound has played there is no current player, which also reads as STOPPED.
        if(currentIndex >= 0 && players[currentIndex] != null)
             switch(players[currentIndex].getState())
             {
                  case Player.STARTED: return STATE_PLAYING;
                  default:
                  return STATE_STOPPED;
             }
             return STATE_STOPPED;
        }

    /**
     * Can differ from playingState: a sound that ends by itself still reads PLAYING here.
     */
    public static byte getStatus()
    {
        return status;
    }	
}
