// Stand-in for the host server's licence check: the error of a refused feature.
package coldfusion.featurerouter;

import coldfusion.runtime.ApplicationException;

public class FeatureNotAvailableException extends ApplicationException {

    public FeatureNotAvailableException(String feature) {
        super("The feature " + feature + " is not available in this edition of the server.");
    }
}
