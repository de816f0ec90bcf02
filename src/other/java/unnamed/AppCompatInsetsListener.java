/*
 * Window-insets listener that passes the insets to the AppCompatDelegateImpl's updateStatusGuard.
 * Only when the returned value differs from insets.e() does it rebuild the insets, with that value
 * second. The result is then handed to ViewCompat.k.
 */
package unnamed;

import android.view.View;

import androidx.appcompat.app.AppCompatDelegateImpl;

public class AppCompatInsetsListener implements WindowInsetsListener {
    public final AppCompatDelegateImpl delegate;

    public AppCompatInsetsListener(AppCompatDelegateImpl impl) {
        delegate = impl;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        int top = insets.e();
        int newTop = delegate.updateStatusGuard(insets, null);
        if(top != newTop) {
            insets = insets.i(insets.c(), newTop, insets.d(), insets.b());
        }

        return ViewCompat.k(view, insets);
    }
}
