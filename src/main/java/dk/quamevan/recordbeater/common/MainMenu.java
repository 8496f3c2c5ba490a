/*
 * Plain holder pairing a menu icon resource number with its label text.
 */
package dk.quamevan.recordbeater.common;

public class MainMenu {
	
	public String text;
    public int icon;
    
    public MainMenu(int icon, String text)
    {
    	this.icon = icon;
    	this.text = text;
    }


}
