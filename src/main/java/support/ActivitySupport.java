package support;

/**
 * The type of an EqMainActivity field that no code uses; it has no members.
 */
public class ActivitySupport {
}
