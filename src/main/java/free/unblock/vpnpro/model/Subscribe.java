/*
 * Gson fills name, cycle and free_days from the JSON, so the field names must match the JSON keys,
 * free_days included.
 */
package free.unblock.vpnpro.model;

/** The subscription offer from the remote config key subscribe_list (Gson model). */
public class Subscribe {
    private String name;
    private int cycle;
    private int free_days;

    public String getName() {
        return name;
    }

    public int getCycle() {
        return cycle;
    }

    public int getFree_days() {
        return free_days;
    }
}
