// A small stand-in for FadeInDownAnimator (jp.wasabeef.recyclerview), which is not served here:
// added rows fade in as with the support DefaultItemAnimator (the library's short downward slide
// is left out).
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public class FadeInDownAnimator extends DefaultItemAnimator {
}
