package com.calvoria.ij.v.view;

/**
 * The landscape form of AdVideoActivity; the manifest declares its orientation.
 */
public class AdVideoLandscapeActivity extends AdVideoActivity {
}
