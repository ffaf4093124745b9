/*
 * Node of a module tree that tracks expand, collapse and hide state. A module with no parent
 * counts as a master entry, showChilds is toggled to show or hide its children, and hasChilds and
 * forceHide are flags set by callers rather than derived from other modules.
 */
package at.selteria.icm5.classes;

public class Module {
    private String ident;
    private Module parent = null;
    /**
     * Not linked to any child list; whoever builds the tree must set it.
     */
    private boolean hasChilds = false;
    private boolean showChilds = false;
    private boolean forceHide = false;

    public Module(String p_sIdent) {
        ident = p_sIdent;
    }

    public Module(String p_sIdent, Module p_parent) {
        ident = p_sIdent;
        parent = p_parent;
    }

    public String getIdent()  {
        return this.ident;
    }

    public boolean isMaster() {
        return (parent == null);
    }

    public boolean getShowChilds() {
        return showChilds;
    }

    public void switchShowChilds() {
        showChilds = !showChilds;
    }

    public boolean hasChilds() {
        return hasChilds;
    }

    public void setHasChilds(boolean p_hasChilds) {
        hasChilds = p_hasChilds;
    }

    public Module getParent() {
        return parent;
    }

    public void setParent(Module p_parent) {
        parent = p_parent;
    }

    public boolean isForceHide() {
        return forceHide;
    }

    public void setForceHide(boolean forceHide) {
        this.forceHide = forceHide;
    }
}
