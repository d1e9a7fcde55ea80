/*
 * Plain data holder for one purchasable item's fields.
 */
package com.obbevo.truecolor;

public class PayItem {
	public int item_id;
	public String name;
	public int cost;
	public String amount;
	public String currency;
	public String supportCard;
}
