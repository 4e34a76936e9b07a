/*
 * Plays short sound files bundled as app assets through one shared instance. Each play call opens
 * the named asset, builds a new MediaPlayer on it, prepares it synchronously and starts it. That
 * player releases itself when playback finishes. mContext must be assigned before any play method
 * runs, because the asset lookup goes through it.
 */
package tw.com.eltador.windowframework;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class SoundBox
{
    private static SoundBox instance = new SoundBox();
    private SoundBox() {}
    public Context mContext;

    public static SoundBox getInstance()
    {
        return instance;
    }

    MediaPlayer player = new MediaPlayer();
    private void startSound(String file)
    {
        AssetFileDescriptor fd = null;
        try {
            // An IOException here leaves fd null, so the new player gets no data source.
            fd = mContext.getResources().getAssets().openFd(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaPlayer player = new MediaPlayer();
        if (fd != null)
        {
            try
            {
                // The asset descriptor may point into the packaged app file, so the offset and
                // length select only this asset's bytes.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer player)
                    {
                        // Releasing on completion frees the per-call player, since startSound
                        // keeps no reference to it.
                        player.release();
                    }
                });
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // The descriptor is closed once setDataSource has run, whether or not it
                    // succeeded.
                    fd.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        try
        {
            // prepare blocks the calling thread until the player is ready to start.
            player.prepare();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        player.start();
    }

    public void playClick()
    {
        // The three play methods differ only in the asset name they pass.
        String file = "click.mp3";
        startSound(file);
    }

    public void playFault()
    {
        String file = "fault.mp3";
        startSound(file);
    }

    public void playComplete()
    {
        String file = "done.mp3";
        startSound(file);
    }
}
