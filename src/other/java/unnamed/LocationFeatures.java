/*
 * Play services Feature descriptors, each with version 1, named by their strings and gathered in
 * allFeatures.
 */
package unnamed;

import com.google.android.gms.common.Feature;

public final class LocationFeatures {
    public static final Feature ulrPrivateFeature;
    public static final Feature sleepSegmentRequestFeature;
    public static final Feature supportContextFeature;
    public static final Feature currentLocationFeature;

    static {
        ulrPrivateFeature = new Feature("name_ulr_private", 1L);
        sleepSegmentRequestFeature = new Feature("name_sleep_segment_request", 1L);
        supportContextFeature = new Feature("support_context_feature_id", 1L);
        currentLocationFeature = new Feature("get_current_location", 1L);
    }

    /**
     * Static initializers run in textual order, so the static block has already set these four
     * fields. Declared above that block, this array would hold nulls.
     */
    public static final Feature[] allFeatures = new Feature[]{LocationFeatures.ulrPrivateFeature, LocationFeatures.sleepSegmentRequestFeature, LocationFeatures.supportContextFeature, LocationFeatures.currentLocationFeature};
}
