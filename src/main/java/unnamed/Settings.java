package unnamed;

/**
 * The persistent file cache that ResourceCache can be given; the client runs without one (null).
 */
public interface Settings {
}
