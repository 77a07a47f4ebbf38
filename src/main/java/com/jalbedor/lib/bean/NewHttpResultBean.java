/*
 * Getter-only holder for the parsed ad configuration. data holds the DataBean, whose isOreder list
 * has one Isoreder per ad kind, each listing its networks as IsOrderData in the answer's order.
 * Unset objects stay null and unset booleans false, so readers check data and the lists for null.
 */
package com.jalbedor.lib.bean;

import java.util.List;

/**
 * The ad configuration answer: whether ads are on, and per ad kind the networks in order.
 */
public class NewHttpResultBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<Isoreder> isOreder;
        /**
         * Read through getIsopenad; false unless the answer turns ads on.
         */
        private boolean isopenad;
        private boolean closeAppAdResult;
        private TimesControl timesControl;

        public List<Isoreder> getIsOreder() {
            return isOreder;
        }

        public boolean getIsopenad() {
            return isopenad;
        }

        public boolean isCloseAppAdResult() {
            return closeAppAdResult;
        }

        public TimesControl getTimesControl() {
            return timesControl;
        }
    }

    public static class TimesControl {
        private boolean updatePrecept;
        private int adNumber;

        public boolean isUpdatePrecept() {
            return updatePrecept;
        }

        public int getAdNumber() {
            return adNumber;
        }
    }

    /**
     * One ad kind ("FullScreen", "Interstitial", "NewsFeed", "IncentiveVideo") and its networks.
     */
    public static class Isoreder {
        private String adtype;
        /**
         * Kept in the answer's order; nothing here sorts or removes duplicates.
         */
        private List<IsOrderData> data;

        public String getAdtype() {
            return adtype;
        }

        public List<IsOrderData> getData() {
            return data;
        }
    }

    /**
     * One network (1 SM, 2 GDT, 3 CSJ, 4 HUAWEI, 5 BD, 6 KS) and its wait in seconds.
     */
    public static class IsOrderData {
        private int sdktype;
        /**
         * Seconds as a float, so a fraction such as 1.5 can be expressed.
         */
        private float wait;

        public int getSdktype() {
            return sdktype;
        }

        public float getWait() {
            return wait;
        }
    }
}
