package app.payment.tasks.core.response;

/**
 * What every response of the payment SDK carries: its response code (ResponseCode).
 */
public abstract class BaseResponse {
    private Integer responseCode;

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }
}
