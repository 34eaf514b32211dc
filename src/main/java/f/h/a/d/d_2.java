package f.h.a.d;

import android.content.Context;
import android.view.MenuItem;
import android.widget.LinearLayout;
import java.util.List;

// SKELETON: to be implemented
public class d_2 extends LinearLayout {
    public enum c_2 { LIST }
    public interface d_3 { boolean onMenuItemClick(MenuItem item); }
    public d_2(Context context, c_2 mode, String title, d_3 listener, boolean dark) { super(context); }
    public void g(int menuRes, List<Integer> hiddenIds) { }
}
