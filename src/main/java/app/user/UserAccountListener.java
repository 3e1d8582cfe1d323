package app.user;

/**
 * Listener attached to a UserAccount; the account only stores it.
 */
public interface UserAccountListener {
}
