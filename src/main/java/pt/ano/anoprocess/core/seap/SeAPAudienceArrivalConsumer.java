/*
 * Turns one JSON message into desktop notifications, one per audience arrival in its
 * "audienceArrivals" array. The constructor only stores the raw text. consume does all the
 * parsing, and org.json throws a JSONException on malformed JSON or a missing key. An exception
 * partway through stops the loop, so notifications already shown for earlier arrivals stay shown.
 */
package pt.ano.anoprocess.core.seap;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.ano.anoprocess.gui.AppPreferences;
import pt.ano.anoprocess.gui.I18n;
import pt.ano.anoprocess.gui.Util;

public class SeAPAudienceArrivalConsumer {

    /**
     * Keys read from each arrival object, except SESSION_ID, which is read once from the top-level
     * object and shared by every arrival's link.
     */
    private static final String AUDIENCE_ARRIVAL_ID = "audienceArrivalId";
    private static final String ATTENDANCE_USER = "attendanceName";
    private static final String AUDIENCE_HOUR = "audienceHour";
    private static final String MAIN_ENTITY = "mainEntity";
    private static final String AUDIENCE_ENTITY = "audienceEntity";
    private static final String IS_REPRESENTATIVE = "isRepresentative";
    private static final String NUM_COMPANIONS = "numCompanions";
    private static final String OBSERVATIONS = "observations";
    private static final String AUDIENCE_URL = "audienceURL";
    private static final String SESSION_ID = "sessionId";
    private static final String ENCODED_PHOTO = "encodedPhoto";
    /**
     * Joined after the audience URL as an extra query parameter, so the link reads endpoint +
     * audienceURL + "&token=" + sessionId.
     */
    private static final String TOKEN = "&token=";
    private static final String DOUBLE_BREAK_LINE = "\n\n";

    private final String message;

    public SeAPAudienceArrivalConsumer(String message) {
        this.message = message;
    }

    public void consume() {

        final JSONObject jsonObject = new JSONObject(this.message);
        // The cast fails if "audienceArrivals" is not an array. An empty array yields no
        // notifications and no error.
        final JSONArray jsonArray = (JSONArray) jsonObject.get("audienceArrivals");
        final String sessionId = jsonObject.getString(SESSION_ID);

        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject jsonElement = jsonArray.getJSONObject(i);

            // Each section is a translated label followed by its value, and sections are separated
            // by DOUBLE_BREAK_LINE.
            final StringBuilder sb = new StringBuilder(I18n.t("seap.notification.audience.user.attend"));
            sb.append(jsonElement.getString(ATTENDANCE_USER));

            sb.append(DOUBLE_BREAK_LINE).append(I18n.t("seap.notification.audience.hour"));
            sb.append(jsonElement.getString(AUDIENCE_HOUR));

            sb.append(DOUBLE_BREAK_LINE).append(I18n.t("seap.notification.entity"));
            final boolean isRepresentative = jsonElement.getBoolean(IS_REPRESENTATIVE);
            String audienceEntity = jsonElement.getString(MAIN_ENTITY);
            // For a representative, the entity section shows audienceEntity and a second section
            // names mainEntity; otherwise only mainEntity appears. Example: isRepresentative true,
            // mainEntity "A", audienceEntity "B" gives "<entity label>B\n\n<representative
            // label>A".
            if (isRepresentative) {
                audienceEntity = jsonElement.getString(AUDIENCE_ENTITY);
                sb.append(audienceEntity).append(DOUBLE_BREAK_LINE).append(I18n.t("seap.notification.representative")).append(jsonElement.getString(MAIN_ENTITY));
            } else {
                sb.append(audienceEntity);
            }

            final long numCompanions = jsonElement.getLong(NUM_COMPANIONS);
            // Zero companions leaves the section out; any other value, negative included, is
            // shown.
            if (numCompanions != 0) {
                sb.append(DOUBLE_BREAK_LINE).append(I18n.t("seap.notification.companions.num")).append(numCompanions);
            }

            final String observations = jsonElement.getString(OBSERVATIONS);
            // The key must still be present even when the value is empty, because getString throws
            // on a missing key.
            if (!observations.isEmpty()) {
                sb.append(DOUBLE_BREAK_LINE).append(I18n.t("seap.notification.observations")).append(observations);
            }

            // With endpoint E, audienceURL U and session S, the link is E + U + "&token=" + S,
            // with nothing inserted between E and U.
            final String url = AppPreferences.getSeAPIntegrationEndpoint() + jsonElement.getString(AUDIENCE_URL) + TOKEN + sessionId;
            final String audienceArrivalId = jsonElement.getString(AUDIENCE_ARRIVAL_ID);
            final String encodedPhoto = jsonElement.getString(ENCODED_PHOTO);

            // One call per arrival, in array order.
            Util.showNotificationMessage(sb.toString(), encodedPhoto, url, audienceArrivalId);
        }
    }
}
