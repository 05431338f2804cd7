package de.brilaro.history;

/**
 * HistoryDescriptor is used by the undo and redo system
 *
 *
 */
public class HistoryDescriptor {

    /**
     * The message describes the overall message of the operation.
     * It is a plain text string of no further intend specified.
     */
    private final String msg;

    public HistoryDescriptor(long timestamp, String msg, long userId, long sequence) {
        this.msg = msg;
    }

    /**
     * This is fixed at construction and is null if null was passed.
     */
    public String getMsg() {
        return msg;
    }


}
