package com.alnolix.mpos.sdk.data;

import java.util.List;

/***************************************************
 * User information
 */
public class UserInfo {

    /**
     * UserInfo Constructor
     *
     * @param accountFlags         the accountFlags object
     * @param cellPhone            the user cellPhone
     * @param firstName            user's first name
     * @param lastName             user's last name
     * @param locale               user locale
     * @param middleNameInitial    user's middle name initial
     * @param otherPhone           user's other phone
     * @param primaryEmail         user's primary email
     * @param securityQuestions    user's list of security questions
     * @param title                user's title
     * @param workPhone            user's work phone
     * @param userName             user's user name
     */
    public UserInfo(final AccountFlags accountFlags,
                    final String cellPhone,
                    final String firstName,
                    final String lastName,
                    final String locale,
                    final String middleNameInitial,
                    final String otherPhone,
                    final String primaryEmail,
                    final List<SecurityQuestion> securityQuestions,
                    final String title,
                    final String workPhone,
                    final String userName) {
        // Every argument is stored as passed, with no checks. The securityQuestions list is held
        // by reference, so the caller's later changes show through.
        this.accountFlags = accountFlags;
        this.cellPhone = cellPhone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.locale = locale;
        this.middleNameInitial = middleNameInitial;
        this.otherPhone = otherPhone;
        this.primaryEmail = primaryEmail;
        this.securityQuestions = securityQuestions;
        this.title = title;
        this.workPhone = workPhone;
        this.userName = userName;
    }

    /**
     * @return the user account flags
     */
    public AccountFlags getAccountFlags() {
        // Each getter returns its field unchanged, the same value as the matching public final
        // field.
        return accountFlags;
    }

    /**
     * @return the user cell phone
     */
    public String getCellPhone() {
        return cellPhone;
    }

    /**
     * @return the user first name
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @return the user last name
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @return the user locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * @return the user middle initial
     */
    public String getMiddleNameInitial() {
        return middleNameInitial;
    }

    /**
     * @return the user other phone
     */
    public String getOtherPhone() {
        return otherPhone;
    }

    /**
     * @return the user primary email
     */
    public String getPrimaryEmail() {
        return primaryEmail;
    }

    /**
     * @return the user security questions (list)
     */
    public List<SecurityQuestion> getSecurityQuestions() {
        // This returns the list held by this object, not a copy.
        return securityQuestions;
    }

    /**
     * @return the user title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the user wok phone
     */
    public String getWorkPhone() {
        return workPhone;
    }

    @Override
    public String toString() {
        // securityQuestions is left out of this string, while the phones, email and names are
        // printed as they are. Adding or removing a field here changes what appears wherever this
        // object is logged.
        return "UserInfo{" +
                "accountFlags=" + accountFlags +
                ", cellPhone='" + cellPhone + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", locale='" + locale + '\'' +
                ", middleNameInitial='" + middleNameInitial + '\'' +
                ", otherPhone='" + otherPhone + '\'' +
                ", primaryEmail='" + primaryEmail + '\'' +
                ", title='" + title + '\'' +
                ", workPhone='" + workPhone + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }

    /**
     * User account details
     */
    final public AccountFlags accountFlags;
    /**
     * Cell phone number
     */
    final public String cellPhone;
    /**
     * User firstname
     */
    final public String firstName;
    /**
     * User Lastname
     */
    final public String lastName;
    /**
     * User Locale
     */
    final public String locale;
    /**
     * Middle name initial
     */
    final public String middleNameInitial;
    /**
     * Other phone number
     */
    final public String otherPhone;
    /**
     * User primary email address
     */
    final public String primaryEmail;
    /**
     * List of user security questions
     */
    final public List<SecurityQuestion> securityQuestions;
    /**
     * User title
     */
    final public String title;
    /**
     * User work phone number
     */
    final public String workPhone;
    /**
     * User Name
     */
    final public String userName;
}
