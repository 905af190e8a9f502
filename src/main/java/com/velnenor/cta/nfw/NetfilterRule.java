/*
 * Models one app's network access choices for mobile data, Wi-Fi and a general network switch,
 * keyed by uid. Decision maps each choice to the stored integers 0 to 3 and back. fromCursor reads
 * the current row through column indexes from NetfilterRuleProject and builds a rule with the
 * five-argument constructor. Each constructor turns bad input into a rule whose uid is INVALID;
 * isValid rejects such a rule and encode turns it into an empty string.
 */
package com.velnenor.cta.nfw;

import android.database.Cursor;

import com.velnenor.cta.util.Utils;

/**
 * Network access rule of one app.
 */
class NetfilterRule {
    private static final String TAG = NetfilterRule.class.getSimpleName();

    public static final int INVALID = -1;

    /**
     * 0 reject
     * 1 accept
     * 2 ask user
     */
    public enum Decision {
        Accept,
        Reject,
        AskUser,
        Invalid;

        @Override
        public String toString() {
            String s = "";
            switch (this) {
            case Accept:
                s = "Accept";
                break;
            case Reject:
                s = "Reject";
                break;
            case AskUser:
                s = "AskUser";
                break;
            case Invalid:
                s = "Invalid";
                break;
            default:
                s = "";
                break;
            }
            return s;
        }

        /**
         * Only Invalid fails; Accept, Reject and AskUser all count as valid.
         */
        public boolean isValid() {
            return (this != Invalid);
        }

        /**
         * Inverse of fromValue: Reject 0, Accept 1, AskUser 2, Invalid 3.
         */
        public int toValue() {
            switch (this) {
            case Accept:
                return 1;
            case Reject:
                return 0;
            case AskUser:
                return 2;
            case Invalid:
                return 3;
            default:
                return -1;
            }
        }

        /**
         * Unknown values log and return null, which the constructors treat as Invalid or as an
         * invalid rule.
         */
        public static Decision fromValue(int value) {
            // Stays null for any other integer, such as -1 or 4.
            Decision decision = null;
            switch (value) {
                case 0:
                    decision = Reject;
                    break;
                case 1:
                    decision = Accept;
                    break;
                case 2:
                    decision = AskUser;
                    break;
                case 3:
                    decision = Invalid;
                    break;
                default:
                    Utils.Log.e(TAG, "invalid value");
                    break;
            }

            return decision;
        }
    }

    /**
     * The app's uid, or INVALID when a constructor rejected its input.
     */
    final int mUid;
    /**
     * Mobile data decision; Invalid when the constructor was given none.
     */
    final Decision m3g;
    final Decision mWifi;
    final Decision mNetwork;
    final String mPackageName;

    /**
     * Needs a non-null network and at least one of pdp or wifi, a null one of which is stored as
     * Invalid; otherwise every field falls back to INVALID or Invalid.
     */
    public NetfilterRule(
            int uid, String packageName, Decision pdp, Decision wifi, Decision network) {
        // For example, uid 10057 with a package name, network Accept, pdp Reject and wifi null
        // gives a valid rule with Wi-Fi stored as Invalid.
        if (uid < 0 || network == null
                || (pdp == null && wifi == null) || packageName == null) {
            Utils.Log.e(TAG, "Invalid parameter");
            mUid = INVALID;
            mNetwork = Decision.Invalid;
            m3g = Decision.Invalid;
            mWifi = Decision.Invalid;
            mPackageName = "Invalid";
        } else {
            mUid = uid;
            mNetwork = network;
            m3g = pdp != null ? pdp : Decision.Invalid;
            mWifi = wifi != null ? wifi : Decision.Invalid;
            mPackageName = packageName;
        }
    }

    /**
     * Network-only rule: both per-bearer decisions are stored as Invalid.
     */
    public NetfilterRule(int uid, String packageName, Decision network) {
        if (uid < 0 || network == null || packageName == null) {
            Utils.Log.e(TAG, "Invalid parameter");
            mUid = INVALID;
            mNetwork = Decision.Invalid;
            m3g = Decision.Invalid;
            mWifi = Decision.Invalid;
            mPackageName = "Invalid";
        } else {
            mUid = uid;
            mNetwork = network;
            m3g = Decision.Invalid;
            mWifi = Decision.Invalid;
            mPackageName = packageName;
        }
    }

    /**
     * Per-bearer rule: both pdp and wifi are required, and network is stored as Invalid.
     */
    public NetfilterRule(int uid, String packageName, Decision pdp, Decision wifi) {
        if (uid < 0 || pdp == null || wifi == null || packageName == null) {
            Utils.Log.e(TAG, "Invalid parameter");
            mUid = INVALID;
            mNetwork = Decision.Invalid;
            m3g = Decision.Invalid;
            mWifi = Decision.Invalid;
            mPackageName = "Invalid";
        } else {
            mUid = uid;
            mNetwork = Decision.Invalid;
            m3g = pdp;
            mWifi = wifi;
            mPackageName = packageName;
        }
    }

    public boolean isValid() {
        // Valid when the uid was accepted and at least one of the three decisions is not Invalid.
        return (mUid != INVALID && (m3g.isValid() || mWifi.isValid() || mNetwork.isValid()));
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        if (obj != null && obj instanceof NetfilterRule) {
            NetfilterRule other = (NetfilterRule) obj;
            // The package name is not part of equality, so rules with the same uid and decisions
            // are equal whatever their package names.
            equal = (this.mUid == other.mUid) && (this.m3g == other.m3g)
                    && (this.mWifi == other.mWifi) && (this.mNetwork == other.mNetwork);
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, which keeps the two consistent. Enum hash
        // codes are identity-based, so the value can differ between process runs.
        int hashCode = mUid;
        hashCode = 31 * hashCode + m3g.hashCode();
        hashCode = 31 * hashCode + mWifi.hashCode();
        hashCode = 31 * hashCode + mNetwork.hashCode();

        return hashCode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Uid=").append(mUid).append(" 3G=").append(m3g.toString());
        sb.append(" Wifi=").append(mWifi.toString());
        sb.append(" Network=").append(mNetwork.toString());
        return sb.toString();
    }

    public String encode() {
        if (!isValid()) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        // The format is uid:3g:wifi:network, with each decision as its integer. Uid 10057 with
        // Accept, Accept, Reject encodes as "10057:1:1:0", and an Invalid decision appears as 3.
        sb.append(mUid).append(":").append(m3g.toValue()).append(":")
                  .append(mWifi.toValue()).append(":")
                  .append(mNetwork.toValue());
        return sb.toString();
    }

    /**
     * Extract NetfilterRule from cursor
     *
     * @param cursor Cursor
     * @param project NetfilterRuleProject
     * @return NetfilterRule
     */
    public static final NetfilterRule fromCursor(Cursor cursor, NetfilterRuleProject project) {
        if (cursor == null || project == null) {
            Utils.Log.e(TAG, "cursor or project is null if fromCursor");
            return null;
        }

        // Reads the cursor's current row, which NetfilterRuleProject.fromCursor leaves at the
        // first row.
        int uid = cursor.getInt(project.mColumnUid);
        final String packageName = cursor.getString(project.mColumnPackageName);

        // The send-MMS column supplies both the 3G and the Wi-Fi decision
        Decision sendMms = Decision.fromValue(cursor.getInt(project.mColumnSendMms));
        // An unknown stored value makes fromValue return null. A null network, or a null send-MMS
        // value (which nulls both pdp and wifi), yields an invalid rule.
        Decision network = Decision.fromValue(cursor.getInt(project.mColumnNetwork));
        return new NetfilterRule(uid, packageName, sendMms, sendMms, network);
    }
}
