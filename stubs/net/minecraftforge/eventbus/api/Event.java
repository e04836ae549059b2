// Stand-in for the loader's cancellable event: not the loader. A listener cancels it, and the
// server reads that back after the post.
package net.minecraftforge.eventbus.api;

public class Event {
    private volatile boolean canceled;

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
