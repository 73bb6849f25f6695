// Stand-in for the host server's licence (edition) check. It always refuses: no feature is
// allowed, and nothing (no setting, property or flag) lets one pass.
package coldfusion.featurerouter;

public final class FeatureRouter {

    private static final FeatureRouter INSTANCE = new FeatureRouter();

    public static FeatureRouter getInstance() { return INSTANCE; }

    public boolean isFeatureAllowed(String feature) { return false; }

    public void allowFeature(String feature, String tagName, Object unused) {
        throw new FeatureNotAvailableException(feature);
    }
}
