/*
 * Serializable holder for one action request: the method name and parameters, plus optional
 * conditions (login, stored key, product, confirmation, connectivity) that ActionManager checks
 * before running it.
 */
package com.minevel.Utilities;

import java.io.Serializable;

public class Action implements Serializable
{
	public String		action;
	public String		params;
	public String		login;
	public String		loginProvider;
	public String		product;
    public String       auxProdAction;
    public String       auxProdParams;
    public String       auxProdTavi;
	public String		storeKey;
	public String		storeValue;
	public String		auxAction;
	public String		auxParams;
	public String		targetAvi;
	public String		delay;
    public Object       target;

    public boolean      directBuy = false;

    public String       confirm = null;
    public boolean      executeOnlyWithInternetConnection = false;

    public Action()
    {
        // delay is seconds as text; "0" means run without waiting.
        delay = "0";
    }
}
