package app.article.list;

import android.content.DialogInterface;
import androidx.fragment.app.DialogFragment;
import com.appyet.data.Module;

// SKELETON: to be implemented
public class PlaybackSpeedDialog extends DialogFragment {
    public interface SpeedListener { void onLayoutSelected(String layout); }
    public Long moduleId;
    public Module module;
    public SpeedListener listener;
    public static PlaybackSpeedDialog newInstance() { return new PlaybackSpeedDialog(); }
    public void setDismissListener(DialogInterface.OnDismissListener listener) { }
}
