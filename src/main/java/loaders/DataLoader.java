package loaders;

/**
 * The type of two data-loader fields of EqMainActivity that no code uses; it has no members.
 */
public class DataLoader {
}
