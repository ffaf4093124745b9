package at.selteria.icm5.interfaces;

/**
 * An entry the catalog can list and hand back: its title and additional line, the id returned on
 * choice and an optional object handed back instead of a database lookup.
 */
public interface ICatalogDisplay {
    String getTitleForCatalog();

    String getAdditionalForCatalog();

    long getIdForReturn();

    Object getAdditionalObject();
}
