/*
 * Passes each setup step to the activity and moves to the next game tip on every update.
 */
package com.elvorix.common;

/** Shows each setup step's tip, and the next line of the game tips in the little-tips label. */
final class SetupCallback implements StatusReporter {
    private final JamLaunchActivity activity;
    private int tipIndex;

    SetupCallback(JamLaunchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void update(int step, Object... args) {
        activity.showTip(step, args);
        String[] tips = activity.gameTips;
        if (tips != null && tips.length > 0 && activity.littleTipsLabel != null) {
            // Cycles through the tips: with three tips, successive updates show tips 0, 1, 2, 0
            // and so on.
            activity.littleTipsLabel.setText(tips[tipIndex++ % tips.length]);
        }
    }
}
