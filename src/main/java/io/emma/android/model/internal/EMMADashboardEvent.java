package io.emma.android.model.internal;

/**
 * Gson target for an event defined on the dashboard. Two events are equal when their tokens are.
 */
public class EMMADashboardEvent {

    private String token;
    private boolean active;
    private boolean screenEvent;

    public EMMADashboardEvent() {
    }

    public EMMADashboardEvent(String token) {
        this.token = token;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isScreenEvent() {
        return screenEvent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EMMADashboardEvent)) return false;

        EMMADashboardEvent other = (EMMADashboardEvent) o;
        return token == null ? other.token == null : token.equals(other.token);
    }

    @Override
    public int hashCode() {
        return token == null ? 0 : token.hashCode();
    }
}
