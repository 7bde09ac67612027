package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.ConfigMode;

import java.util.Locale;

/**
 * Defines preferences including configuration mode, retry count and merchant locale.
 *
 */
public class Preference {

    /*
     * Fields
     */

    /**
     * Configuration mode.
     *
     * @see ConfigMode
     */
    public final ConfigMode configMode;
    /**
     * Retries count.
     */
    public final Integer retryCount;
    /**
     * Merchant locale.
     */
    public final Locale merchantLocale;

    /*
     * Public
     */

    /**
     * Creates a preference object with the specified configuration mode and retry count.
     *
     * @param configMode the configuration mode
     * @param retryCount the retry count
     */
    public Preference(ConfigMode configMode, Integer retryCount) {
        // Objects built through this constructor always have a null merchant locale; use the
        // Builder to set one.
        this.configMode = configMode;
        this.retryCount = retryCount;
        this.merchantLocale = null;
    }

    /**
     * Returns the card reader configuration mode associated with this preference object.
     *
     * @return the card reader configuration mode associated with this preference object
     *
     * @see ConfigMode
     */
    public ConfigMode getConfigMode() {
        return configMode;
    }

    /**
     * Returns the device merchant locale
     *
     * @return the device merchant locale
     */
    public Locale getMerchantLocale() {
        // Returns null unless the object was built with a Builder that set a locale.
        return merchantLocale;
    }

    /**
     * Returns the retry count associated with this preference object.
     *
     * @return  the retry count associated with this preference object
     */
    public Integer getRetryCount() {
        return retryCount;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        // The output spans several lines; the retry count is followed by a stray quote character.
        return "Preference{\n " +
                "configMode='" + configMode + '\'' + "\n " +
                "retryCount=" + retryCount + '\'' + "\n " +
                "merchantLocale=" + merchantLocale +
                '}';
    }

    /**
     * Creates preference object with the Builder object
     *
     * @param builder builder object containing object parameters
     */
    public Preference(Builder builder) {
        // Values are copied once from the builder, so changing the builder later does not affect
        // this object. Fields the builder left unset stay null.
        configMode = builder.configMode;
        retryCount = builder.retryCount;
        merchantLocale = builder.merchantLocale;
    }

    /**
     * Builder class for easy creation of the preference object.
     *
     */
    public static class Builder {
        /**
         * Configuration mode.
         */
        public ConfigMode configMode;
        /**
         * Retries count.
         */
        public Integer retryCount;
        /**
         * Merchant locale.
         */
        public Locale merchantLocale;

        /**
         * Empty constructor
         */
        public Builder() {

        }

        /**
         * Creates a preference object with the specified parameters.
         *
         * @return preference object
         */
        public Preference build() {
            // Each call creates a new Preference from the builder's current state, so one builder
            // can produce several instances.
            return new Preference(this);
        }

        /**
         * Sets the {@link ConfigMode} for the new preference instance.
         *
         * @param configMode the card reader {@link ConfigMode}
         * @return The builder object for further configuring.
         */
        public Builder setConfigMode(ConfigMode configMode) {
            // Setters return this for chaining; nothing is validated, so null is accepted.
            this.configMode = configMode;
            return this;
        }

        /**
         * Sets the android {@link Locale} for the new preference instance.
         *
         * @param merchantLocale  the android {@link Locale}
         * @return The builder object for further configuring.
         */
        public Builder setMerchantLocale(Locale merchantLocale) {
            this.merchantLocale = merchantLocale;
            return this;
        }

        /**
         * Sets the retry count for the new preference instance.
         *
         * @param retryCount the retry count
         * @return The builder object for further configuring.
         */
        public Builder setRetryCount(Integer retryCount) {
            // The count is not range-checked; negative or null values pass through unchanged.
            this.retryCount = retryCount;
            return this;
        }
    }


}
