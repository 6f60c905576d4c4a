/*
 * Forwards game analytics events to the Adjust SDK by turning each event name into one or more
 * fixed Adjust event tokens. trackEvent first looks the name up as a simple event. Only if that
 * lookup gives null does it look the name up as a complex event, and a name matching neither sends
 * nothing. Simple events map straight to tokens, with a few cases falling through to send several,
 * while the level event reads the level number from the custom dimension map and picks one of
 * twenty-five level tokens. trackEcommerceEvent sends one revenue event carrying a price, a
 * currency code and the transaction ID. The class keeps no instance state, and all tokens are
 * static fields.
 */
package com.norrivik.analytics.impl;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.norrivik.analytics.IEventTracker;
import com.norrivik.thirdpartylibs.Log;

import java.util.Map;

public class AdjustEventTracker implements IEventTracker {

    /**
     * Event tokens for the simple events; each is passed unchanged to a new AdjustEvent in its
     * matching case of trackEvent.
     */
    static public String COMPLETE_PURCHASE_EVENT_TOKEN = "vtau7d";
    static public String COMPLETE_ORDER_EVENT_TOKEN = "t1uwmg";
    static public String BUY_RECIPE_EVENT_TOKEN = "401ai5";

    static public String BUY_PLACE_EVENT_TOKEN = "ub4fmb";
    static public String DIALOG_SPENDING_EVENT_TOKEN = "7mxhz6";
    static public String OPEN_BANK_EVENT_TOKEN = "hxw9d6";
    static public String RATE_GAME_EVENT_TOKEN = "net338";
    static public String TUTORIAL_FINISHED_EVENT_TOKEN = "3p2fdp";
    static public String SOCIAL_LOGIN_EVENT_TOKEN = "nznemr";

    /**
     * Token used for every revenue event sent by trackEcommerceEvent.
     */
    static public String ECOMMERCE_EVENT_TOKEN = "jo57aa";

    /**
     * Tokens for levels 1 to 25, chosen by the parsed level number in the xp_level_XX case; no
     * other level has a token here.
     */
    static public String LEVEL_1_EVENT_TOKEN = "cdiy2d";
    static public String LEVEL_2_EVENT_TOKEN = "y1n5vv";
    static public String LEVEL_3_EVENT_TOKEN = "z8qxgb";
    static public String LEVEL_4_EVENT_TOKEN = "t3b2ch";
    static public String LEVEL_5_EVENT_TOKEN = "1bp13s";
    static public String LEVEL_6_EVENT_TOKEN = "h62wyr";
    static public String LEVEL_7_EVENT_TOKEN = "65zn7k";
    static public String LEVEL_8_EVENT_TOKEN = "5revj2";
    static public String LEVEL_9_EVENT_TOKEN = "11wb4m";
    static public String LEVEL_10_EVENT_TOKEN = "ubu9zf";
    static public String LEVEL_11_EVENT_TOKEN = "d8aegp";
    static public String LEVEL_12_EVENT_TOKEN = "ni4lnk";
    static public String LEVEL_13_EVENT_TOKEN = "5k1esi";
    static public String LEVEL_14_EVENT_TOKEN = "gaqj3h";
    static public String LEVEL_15_EVENT_TOKEN = "20xmow";
    static public String LEVEL_16_EVENT_TOKEN = "xt9vg6";
    static public String LEVEL_17_EVENT_TOKEN = "y4zuem";
    static public String LEVEL_18_EVENT_TOKEN = "m9dqnb";
    static public String LEVEL_19_EVENT_TOKEN = "lvbyuh";
    static public String LEVEL_20_EVENT_TOKEN = "ty6uj2";
    static public String LEVEL_21_EVENT_TOKEN = "7mzkmw";
    static public String LEVEL_22_EVENT_TOKEN = "qtqr15";
    static public String LEVEL_23_EVENT_TOKEN = "2xs1cr";
    static public String LEVEL_24_EVENT_TOKEN = "3fus29";
    static public String LEVEL_25_EVENT_TOKEN = "icj4hq";

    /**
     * Token for the first_tutorial_complete case.
     */
    static public String FIRST_TUTORIAL_EVENT_TOKEN = "ot83ax";

    /**
     * The first token and the last three belong to the fall-through chain at the end of the
     * simple-event switch; the other three have ordinary cases.
     */
    static public String FIRST_PURCHASE = "x8pp2j";
    static public String CREATE_JOIN_TOWNSHIP = "wwr3ei";
    static public String VIEW_VIDEO_AD = "8m0znp";
    static public String FIVE_LEVEL_WITH_FACEBOOK = "oq3qfx";
    static public String PURCHASE_AND_VIP = "6xctp7";
    static public String PREDICT_PU1 = "57o9z7";
    static public String PREDICT_PU2 = "c4j4zh";

    /**
     * Pairs each dimension with the key it uses in a custom dimension map and a numeric index from
     * 1 to 20; only UserLevel's key is read in this class. UserLevel and LevelTotal share the key
     * "level_num", so one map entry answers for both.
     */
    enum TrackerDimension {
        DayOfPlay("days_num", 1),
        SessionsCount("sessions_num", 2),
        PurchaseID("purchase_id", 3),
        PlayerType("user_type", 4),
        PurchaseSum("purchase_count", 5),
        UserLevel("level_num", 6),
        Timing("timing", 7),
        DeviceID("userId", 8),
        Rooted("rooted", 9),
        LevelTotal("level_num", 10),
        Crystals("crystals", 11),
        Money("money", 12),
        Cheater("cheater", 13),
        IDFA("idfa", 14),
        TownId("townId", 15),
        StartCrystals("startCrystals", 16),
        StartMoney("startMoney", 17),
        Tickets("ticketsCount", 18),
        TrafficSource("trafficSource", 19),
        LeaguNumber("league_num", 20);

        private String paramID;
        private int index;

        private TrackerDimension(String param, int index) {
            this.paramID = param;
            this.index = index;
        }

        protected String getParamID() {
            return paramID;
        }

        protected int getIndex() {
            return index;
        }
    }

    /**
     * Sends zero or more Adjust events for eventName; customDimensions is read only for the level
     * event, where it must hold the level as text under "level_num".
     */
    @Override
    public void trackEvent(String eventName, Map<String, String> customDimensions) {

        Log.d("AdjustEventTracker", " trackEvent:" + eventName + " params:" + customDimensions);
        // The simple lookup wins: a name that resolves as a simple event is never checked as a
        // complex one, and getSimpleEvent runs a second time to fetch the value.
        if (EventHelper.getSimpleEvent(eventName) != null) {
            GameEvent event = EventHelper.getSimpleEvent(eventName);
            // Any simple event without a case here reaches default and sends nothing.
            switch (event) {
                case complete_purchase:
                    Adjust.trackEvent(new AdjustEvent(COMPLETE_PURCHASE_EVENT_TOKEN));
                    break;
                case complete_order:
                    Adjust.trackEvent(new AdjustEvent(COMPLETE_ORDER_EVENT_TOKEN));
                    break;
                case buy_recipe:
                    Adjust.trackEvent(new AdjustEvent(BUY_RECIPE_EVENT_TOKEN));
                    break;
                case buy_spices_place:
                    Adjust.trackEvent(new AdjustEvent(BUY_PLACE_EVENT_TOKEN));
                    break;
                case dialog_spending:
                    Adjust.trackEvent(new AdjustEvent(DIALOG_SPENDING_EVENT_TOKEN));
                    break;
                case open_bank_m_coins:
                    Adjust.trackEvent(new AdjustEvent(OPEN_BANK_EVENT_TOKEN));
                    break;
                case rate_game:
                    Adjust.trackEvent(new AdjustEvent(RATE_GAME_EVENT_TOKEN));
                    break;
                case tutorial_finished:
                    Adjust.trackEvent(new AdjustEvent(TUTORIAL_FINISHED_EVENT_TOKEN));
                    break;
                case social_login_accept:
                    Adjust.trackEvent(new AdjustEvent(SOCIAL_LOGIN_EVENT_TOKEN));
                    break;

                case first_tutorial_complete:
                    Adjust.trackEvent(new AdjustEvent(FIRST_TUTORIAL_EVENT_TOKEN));
                    break;

                case create_join_township:
                    Adjust.trackEvent(new AdjustEvent(CREATE_JOIN_TOWNSHIP));
                    break;
                case view_video_ad:
                    Adjust.trackEvent(new AdjustEvent(VIEW_VIDEO_AD));
                    break;
                case five_lvl_with_facebook:
                    Adjust.trackEvent(new AdjustEvent(FIVE_LEVEL_WITH_FACEBOOK));
                    break;
                // The following cases fall through, each also reporting the events below it.
                case purchase_and_vip:
                    // For purchase_and_vip this sends four events in order: PURCHASE_AND_VIP,
                    // PREDICT_PU1, PREDICT_PU2, FIRST_PURCHASE; predict_pu_2 sends only the last
                    // two.
                    Adjust.trackEvent(new AdjustEvent(PURCHASE_AND_VIP));
                case predict_pu_1:
                    Adjust.trackEvent(new AdjustEvent(PREDICT_PU1));
                case predict_pu_2:
                    Adjust.trackEvent(new AdjustEvent(PREDICT_PU2));
                case first_purchase:
                    // first_purchase ends the chain and sends only its own token before default
                    // breaks.
                    Adjust.trackEvent(new AdjustEvent(FIRST_PURCHASE));
                default:
                    break;
            }
        } else if (EventHelper.getComplexEvent(eventName) != null) {
            ComplexGameEvent event = EventHelper.getComplexEvent(eventName);
            switch (event) {
                case xp_level_XX:
                    // The level arrives as text under UserLevel's key, and LevelTotal's key is the
                    // same, so a map built with either dimension fills it.
                    String sLevel = customDimensions.get(TrackerDimension.UserLevel.getParamID());

                    try {
                        // Parsing as Float accepts decimal text, and each comparison below unboxes
                        // the value, so "7" and "7.0" both match level 7, while "7.5", "0" or "26"
                        // match nothing and send no event.
                        Float level = Float.valueOf(sLevel);
                        if (level == 1) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_1_EVENT_TOKEN));
                        } else if (level == 2) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_2_EVENT_TOKEN));
                        } else if (level == 3) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_3_EVENT_TOKEN));
                        } else if (level == 4) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_4_EVENT_TOKEN));
                        } else if (level == 5) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_5_EVENT_TOKEN));
                        } else if (level == 6) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_6_EVENT_TOKEN));
                        } else if (level == 7) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_7_EVENT_TOKEN));
                        } else if (level == 8) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_8_EVENT_TOKEN));
                        } else if (level == 9) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_9_EVENT_TOKEN));
                        } else if (level == 10) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_10_EVENT_TOKEN));
                        } else if (level == 11) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_11_EVENT_TOKEN));
                        } else if (level == 12) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_12_EVENT_TOKEN));
                        } else if (level == 13) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_13_EVENT_TOKEN));
                        } else if (level == 14) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_14_EVENT_TOKEN));
                        } else if (level == 15) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_15_EVENT_TOKEN));
                        } else if (level == 16) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_16_EVENT_TOKEN));
                        } else if (level == 17) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_17_EVENT_TOKEN));
                        } else if (level == 18) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_18_EVENT_TOKEN));
                        } else if (level == 19) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_19_EVENT_TOKEN));
                        } else if (level == 20) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_20_EVENT_TOKEN));
                        } else if (level == 21) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_21_EVENT_TOKEN));
                        } else if (level == 22) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_22_EVENT_TOKEN));
                        } else if (level == 23) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_23_EVENT_TOKEN));
                        } else if (level == 24) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_24_EVENT_TOKEN));
                        } else if (level == 25) {
                            Adjust.trackEvent(new AdjustEvent(LEVEL_25_EVENT_TOKEN));
                        }
                        // Leaves the switch after a successful parse; when parsing throws, control
                        // passes through the catch and falls into default, which also just breaks.
                        break;
                    } catch (NumberFormatException e) {
                        // A malformed level is logged with its raw value, and no Adjust event is
                        // sent for it.
                        Log.e("AdjustEventTracker", " trackEvent issue: " + TrackerDimension.UserLevel.getParamID() + " can't be parsed. value:" + sLevel);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Sends one revenue event under ECOMMERCE_EVENT_TOKEN; of the parameters, only transactionID,
     * itemPrice, itemPriceUsd and currencyCode affect it, and currencyCode must not be null
     * because isEmpty is called on it.
     */
    @Override
    public void trackEcommerceEvent(String transactionID, String categoryName, Double itemPrice, String itemSKU, final String itemName, final String androidPurchaseData, final String androidDataSignature, final Double itemPriceUsd, final String currencyCode) {

        // With an empty currencyCode the given itemPrice is kept and reported as USD; otherwise
        // itemPriceUsd replaces it and is reported under the given code. For example, itemPrice
        // 4.99, itemPriceUsd 5.49 and code "EUR" give revenue 5.49 under "EUR", while code ""
        // gives 4.99 under "USD".
        itemPrice = currencyCode.isEmpty() ? itemPrice : itemPriceUsd;
        String cc = currencyCode.isEmpty() ? "USD" : currencyCode;

        Log.d("AdjustEventTracker", " trackEcommerceEvent:ecommerce price:" + itemPrice);

        AdjustEvent adjustEvent = new AdjustEvent(ECOMMERCE_EVENT_TOKEN);

        adjustEvent.setRevenue(itemPrice, cc);
        // The transaction ID becomes the Adjust order ID.
        adjustEvent.setOrderId(transactionID);

        Adjust.trackEvent(adjustEvent);

    }

}
