// A small stand-in for the image cropper's CropImageView (com.theartofdev.edmodo.cropper), which is
// not served here: only its CropShape is called. There is no crop screen, so no view.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    public enum CropShape { RECTANGLE, OVAL }
}
