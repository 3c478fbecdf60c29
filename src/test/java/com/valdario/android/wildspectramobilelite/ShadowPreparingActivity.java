package com.valdario.android.wildspectramobilelite;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android calls onPrepareDialog on every showDialog; Robolectric's ShadowActivity only on the
 * first. MainActivity fills its dialogs and sets mDialogMode there (and the progress dialogs'
 * waits end there), so this shadow prepares a managed dialog again on each later showing.
 * Use with {@code @Config(shadows = ShadowPreparingActivity.class)}.
 */
@Implements(Activity.class)
public class ShadowPreparingActivity extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            try {
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                prepare.setAccessible(true);
                prepare.invoke(realActivity, id, dialog, args);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return super.showDialog(id, args);
    }
}
