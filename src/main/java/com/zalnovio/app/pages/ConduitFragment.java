package com.zalnovio.app.pages;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that show a page or a part of one.
 */
public class ConduitFragment extends Fragment {
}
