/*
 * Inflates a fragment's view once and reuses it on later view creation. Subclasses supply the
 * layout through getLayoutId, look up and set up widgets in initViews, and may consume back
 * presses by overriding handleBackPressed.
 */
package com.pelnotra.music.free.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    protected View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(getLayoutId(), container, false);
            // initViews runs only on this first inflation, so setup inside it happens once per
            // fragment instance.
            initViews();
        } else {
            // On later calls the cached view may still be attached to its old container, so it is
            // detached before being returned again.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        return view;
    }

    public abstract int getLayoutId();

    protected void initViews() {
    }

    protected View findView(int id) {
        return view == null ? null : view.findViewById(id);
    }

    protected boolean handleBackPressed() {
        return false;
    }
}
