// A small stand-in for FancyShowCaseView's DismissListener (me.toptas.fancyshowcase), which is not
// served here. The stand-in has no show-once ids, so it never calls onSkipped.
package me.toptas.fancyshowcase.listener;

public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
