/*
 * Carries optional merchant details for an email receipt: contact address and phone, a message,
 * social and website links, a logo string, and a business name and postal address. Three
 * constructors funnel into the fifteen-argument one, filling the values they do not take with
 * null. Every field is public and mutable, with plain getters and setters and no validation
 * anywhere. toString lists all fifteen values.
 */
package com.alnolix.mpos.sdk.data;

/**
 * Contains optional email receipt information.
 */
public class EmailReceiptInfo
{
    public String emailAddress;
    public String merchantMessage;
    public String phoneNumber;
    public String twitterUrl;
    public String instagramUrl;
    public String facebookUrl;
    /**
     * Stored and printed whole by toString, so a long value makes the logged text just as long.
     */
    public String logoBase64;
    public String websiteUrl;
    public String businessName;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String country;
    public String postalCode;

//
// Methods
//

    /*constructor without business name and address*/
    public EmailReceiptInfo(String emailAddress,
                            String merchantMessage,
                            String phoneNumber,
                            String twitterUrl,
                            String facebookUrl,
                            String logoBase64,
                            String websiteUrl)
    {
        // Delegates to the fourteen-argument constructor, passing null for businessName, address1,
        // address2, city, state, country and postalCode. That constructor in turn nulls
        // instagramUrl, so this form leaves eight fields null.
        this(emailAddress, merchantMessage, phoneNumber, twitterUrl, facebookUrl, logoBase64, websiteUrl, null, null, null, null, null, null, null);
    }

    /**
     * Constructor without instagram
     *
     * @param emailAddress,      emailAddress,
     * @param merchantMessage    merchantMessage
     * @param phoneNumber        phoneNumber,
     * @param twitterUrl         twitterUrl,
     * @param facebookUrl        facebookUrl,
     * @param logoBase64
     * @param websiteUrl
     * @param businessName
     * @param address1,
     * @param address2,
     * @param city,
     * @param state,
     * @param country,
     * @param postalCode,
     */
    public EmailReceiptInfo(String emailAddress,
                            String merchantMessage,
                            String phoneNumber,
                            String twitterUrl,
                            String facebookUrl,
                            String logoBase64,
                            String websiteUrl,
                            String businessName,
                            String address1,
                            String address2,
                            String city,
                            String state,
                            String country,
                            String postalCode)
    {
        // Inserts null as the sixth argument, the instagramUrl slot of the full constructor, so
        // the remaining arguments shift by one. This order matters because logoBase64 and
        // websiteUrl are both Strings, and a misplaced argument would still compile.
        this(emailAddress, merchantMessage, phoneNumber, twitterUrl, facebookUrl, null, logoBase64, websiteUrl, businessName, address1, address2, city, state, country, postalCode);
    }

    /**
     * Constructor with instragram
     *
     * @param emailAddress,      emailAddress,
     * @param merchantMessage    merchantMessage
     * @param phoneNumber        phoneNumber,
     * @param twitterUrl         twitterUrl,
     * @param facebookUrl        facebookUrl,
     * @param instagramUrl       instagramUrl,
     * @param logoBase64
     * @param websiteUrl
     * @param businessName
     * @param address1,
     * @param address2,
     * @param city,
     * @param state,
     * @param country,
     * @param postalCode,
     */
    public EmailReceiptInfo(String emailAddress,
                            String merchantMessage,
                            String phoneNumber,
                            String twitterUrl,
                            String facebookUrl,
                            String instagramUrl,
                            String logoBase64,
                            String websiteUrl,
                            String businessName,
                            String address1,
                            String address2,
                            String city,
                            String state,
                            String country,
                            String postalCode)
    {
        // The parameters put facebookUrl before instagramUrl, the reverse of the field
        // declarations, so callers must follow the parameter order and not the field order.
        this.emailAddress = emailAddress;
        this.merchantMessage = merchantMessage;
        this.phoneNumber = phoneNumber;
        this.twitterUrl = twitterUrl;
        this.instagramUrl = instagramUrl;
        this.facebookUrl = facebookUrl;
        this.logoBase64 = logoBase64;
        this.websiteUrl = websiteUrl;

        // These are the seven fields that the seven-argument constructor leaves null.
        this.businessName = businessName;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.postalCode = postalCode;
    } //+constructor

    /**
     * Getters return stored references directly; a field left null by a shorter constructor comes
     * back as null.
     */
    public String getAddress1()
    {
        return address1;
    }

    public String getAddress2()
    {
        return address2;
    }

    public String getBusinessName()
    {
        return businessName;
    }

    public String getCity()
    {
        return city;
    }

    public String getCountry()
    {
        return country;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public String getFacebookUrl()
    {
        return facebookUrl;
    }

    /**
     * Null whenever either of the two shorter constructors built the object, unless
     * setInstagramUrl was called later.
     */
    public String getInstagramUrl()
    {
        return instagramUrl;
    }

    public String getLogoBase64()
    {
        return logoBase64;
    }

    public String getMerchantMessage()
    {
        return merchantMessage;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public String getPostalCode()
    {
        return postalCode;
    }

    public String getState()
    {
        return state;
    }

    /**
     * Reads the twitterUrl field; this getter and its setter spell URL in capitals, unlike the
     * other link accessors.
     */
    public String getTwitterURL()
    {
        return twitterUrl;
    }

    public String getWebsiteUrl() {return websiteUrl;    }

    //
// Setters
//
    public void setAddress1(String address1)
    {
        // Setters accept null and overwrite without checks; none returns this, so calls cannot be
        // chained.
        this.address1 = address1;
    }

    public void setAddress2(String address2)
    {
        this.address2 = address2;
    }

    public void setBusinessName(String businessName)
    {
        this.businessName = businessName;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public void setFacebookUrl(String facebookUrl)
    {
        this.facebookUrl = facebookUrl;
    }

    /**
     * The parameter named instagramURL still writes the instagramUrl field.
     */
    public void setInstagramUrl(String instagramURL)
    {
        this.instagramUrl = instagramURL;
    }

    public void setLogoBase64(String logoBase64)
    {
        this.logoBase64 = logoBase64;
    }

    public void setMerchantMessage(String merchantMessage)
    {
        this.merchantMessage = merchantMessage;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    /**
     * Pairs with getTwitterURL; both act on the twitterUrl field.
     */
    public void setTwitterURL(String twitterURL)
    {
        this.twitterUrl = twitterURL;
    }

    public void setWebsiteUrl(String websiteUrl) { this.websiteUrl = websiteUrl;}

    @Override
    public String toString()
    {
        // Every String value is printed between single quotes, so a null field shows as 'null'.
        // The labels twitterURL and instagramURL differ from the field names.
        return "EmailReceiptInfo{" +
                "emailAddress='" + emailAddress + '\'' +
                ", merchantMessage='" + merchantMessage + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", twitterURL='" + twitterUrl + '\'' +
                ", instagramURL='" + instagramUrl + '\'' +
                ", facebookUrl='" + facebookUrl + '\'' +
                ", logoBase64='" + logoBase64 + '\'' +
                ", websiteUrl='" + websiteUrl + '\'' +
                ", businessName='" + businessName + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", postalCode='" + postalCode + '\'' +
                '}';
    }
}
