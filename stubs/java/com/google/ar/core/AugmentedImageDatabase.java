// Stand-in for ARCore's AugmentedImageDatabase: counts the images it is given.
package com.google.ar.core;

import android.graphics.Bitmap;

public class AugmentedImageDatabase {
    private int count;

    public AugmentedImageDatabase(Session session) { }
    public int addImage(String name, Bitmap bitmap) { return count++; }
}
