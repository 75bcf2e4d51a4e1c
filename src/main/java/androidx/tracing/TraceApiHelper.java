/*
 * Static pass-through helpers, each forwarding its arguments to one framework or library
 * constructor, method call or field write; empty() does nothing. They share no state and need no
 * call order.
 */
package androidx.tracing;

import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Map;

/**
 * Static wrappers around framework and library API calls.
 */
public final class TraceApiHelper {
    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static void empty() {
    }

    /**
     * Only sets the field; the colour space applies once these options are passed to a
     * BitmapFactory decode call.
     */
    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Returns the drawer's root insets unchanged, which can be null while the view is not attached
     * to a window.
     */
    public static WindowInsets rootWindowInsets(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }

    /**
     * The raw Map type means key and value types are not checked before the constructor receives
     * it.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Stores the array reference itself on editorInfo, replacing any earlier value.
     */
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        editorInfo.contentMimeTypes = mimeTypes;
    }

    /**
     * Forwards all seven arguments in their given order.
     */
    public static void saveRecyclerViewAttributeData(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveViewPagerAttributeData(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
