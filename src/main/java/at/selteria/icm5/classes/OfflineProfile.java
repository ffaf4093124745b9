package at.selteria.icm5.classes;

import java.util.List;
import java.util.Vector;

/**
 * A stored profile of a user for signing in without connection: id, name and the module idents
 * its keys allow.
 */
public class OfflineProfile {

    private long id;
    private String name;
    private Vector<String> modules = new Vector<>();

    public OfflineProfile(long id, String name, List<String> modules) {
        this.id = id;
        this.name = name;
        if (modules != null)
            this.modules.addAll(modules);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Vector<String> getModules() {
        return modules;
    }
}
