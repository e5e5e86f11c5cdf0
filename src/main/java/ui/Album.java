package ui;

/**
 * The album API's response: {"data": {...}, "success": ..., "status": ...}.
 */
public class Album {

    private Data data;

    public Data getData() {
        return data;
    }
}
