/* Stand-in for the in-app billing helper's inventory (outside code the app imports): the purchases owned, by SKU. */
package google.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String strSku) { return purchases.containsKey(strSku); }
	public Purchase getPurchase(String strSku) { return purchases.get(strSku); }
}
