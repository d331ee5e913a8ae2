package jp.ne.talsalin.phs.dialer.phone;

/**
 * The reject data.
 */
public class RejectData {
    /**
     * code.
     */
    private int code;
    /**
     * message.
     */
    private String message = "";
    /**
     * extra.
     */
    private String extra = "";

    /**
     * Instantiates a new object.
     *
     * @param code the code
     * @param message the message
     */
    public RejectData(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Instantiates a new object.
     *
     * @param message the message
     */
    public RejectData(String message) {
        // With this constructor the code stays 0.
        this.message = message;
    }

    /**
     * code.
     * @return int
     */
    public int getCode() {
        return code;
    }

    /**
     * Keep the message.
     * @param message to keep
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * message.
     * @return String
     */
    public String getMessage() {
        return message;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Code 3 with message "busy" gives RejectData[3,busy]. The extra field is not included.
        return "RejectData[" + code + "," + message + "]";
    }
}
