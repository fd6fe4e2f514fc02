package cc.welneza.ncku.nckucourse_mobile;

import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/* Keeps the text of each toast as it is shown: the app shows one Toast again with new texts */
@Implements(Toast.class)
public class ShadowShownToast extends ShadowToast {
    public static final List<String> Shown = new ArrayList<>();

    @Implementation
    @Override
    protected void show() {
        super.show();
        Shown.add(getTextOfLatestToast());
    }
}
