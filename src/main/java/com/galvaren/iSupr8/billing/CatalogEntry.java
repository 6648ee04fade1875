/*
 * Plain value holder that ties a billing SKU string to an int name id and a FilmStocks.Managed
 * value; every field is public and mutable.
 */
package com.galvaren.iSupr8.billing;

import com.galvaren.iSupr8.model.FilmStocks;

public class CatalogEntry {
    public String sku;
    public int nameId;
    public FilmStocks.Managed managed;
    
    public CatalogEntry(String sk, int nId, FilmStocks.Managed man) {
        sku = sk;
        nameId  = nId;
        managed = man;
    }
}
