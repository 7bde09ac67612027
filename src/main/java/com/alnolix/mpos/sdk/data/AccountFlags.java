package com.alnolix.mpos.sdk.data;

/**
 * Plain holder for the four account-state flags; the fields are final, so a new instance is needed
 * to change any flag.
 */
public class AccountFlags {

	public final Boolean changeEmailRequired;
	public final Boolean changePasswordRequired;
	public final Boolean changeSecurityQuestionsRequired;
	public final Boolean acceptTermsAndConditionsRequired;

	public AccountFlags(Boolean changeEmailRequired, Boolean changePasswordRequired,
			Boolean changeSecurityQuestionsRequired, Boolean acceptTermsAndConditionsRequired) {
		this.changeEmailRequired = changeEmailRequired;
		this.changePasswordRequired = changePasswordRequired;
		this.changeSecurityQuestionsRequired = changeSecurityQuestionsRequired;
		this.acceptTermsAndConditionsRequired = acceptTermsAndConditionsRequired;
	}

	/**
	 * Returns if terms and conditions need to be accepted.
	 *
	 * @return true, If terms and conditions need to be accepted.
	 */
	public boolean isAcceptTermsAndConditionsRequired() {
		// The Boolean field is auto-unboxed here, so a null flag throws NullPointerException
		// instead of reading as false.
		return acceptTermsAndConditionsRequired;
	}

	/**
	 * Returns if needs to change email.
	 *
	 * @return true, If email needs to update.
	 */
	public boolean isChangeEmailRequired() {
		return changeEmailRequired;
	}

	/**
	 * Returns if needs to change password.
	 *
	 * @return true, If password needs to update.
	 */
	public boolean isChangePasswordRequired() {
		return changePasswordRequired;
	}

	/**
	 * Returns if needs to change security question and answer.
	 *
	 * @return true, If security question and answer needs to update.
	 */
	public boolean isChangeSecurityQuestionsRequired() {
		return changeSecurityQuestionsRequired;
	}

	@Override
	public String toString() {
		return "AccountFlags{" + "changeEmailRequired=" + changeEmailRequired + ", changePasswordRequired="
				+ changePasswordRequired + ", changeSecurityQuestionsRequired=" + changeSecurityQuestionsRequired
				+ ", acceptTermsAndConditionsRequired=" + acceptTermsAndConditionsRequired + '}';
	}
}
