/*
 * Looks up directory users over LDAP through JNDI, with the host, bind account and search bases
 * held in fields. getUser binds and searches one level under the primary base with the caller's
 * filter; only if that yields nothing does it repeat the search under the second base. It collects
 * the account name and display name into a map under the keys user and name. getAllUsers lists the
 * entries under the primary base, printing each attribute and returning selected values per entry.
 */
package zenvizo.spamwars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class TestLDAP {

	/**
	 * The bind DN is CN=<ldapPrincipal>,<ldapAuthName>; ldapUserId and ldapUserName are the
	 * attribute IDs copied back as user and name.
	 */
	String ldapHost = "srv2003";
	int    ldapPort = 389;

	String ldapPrincipal = "administrator";
	String ldapCredential= "<LDAP_PASSWORD>";
	String ldapUserBase  = "CN=Users,DC=win2003,DC=local";
	String ldapAuthName  = "CN=Users,DC=win2003,DC=local";
	String ldapUserId    = "name";
	String ldapUserName  = "displayName";
	String ldapUserBase2 = "OU=MyBusiness,DC=win2003,DC=local";
	
	public static void main(String[] args)  throws Exception {

		
		TestLDAP test = new TestLDAP();
		// Only the last assignment takes effect: it matches either the mail attribute or a
		// proxyAddresses value of smtp: followed by the address.
		String filter = "(mail="+args[0]+")";
		filter = "(proxyAddresses=smtp:"+args[0]+")";
		filter = "(|(mail="+args[0]+") (proxyAddresses=smtp:"+args[0]+"))";
		// getUser returns null on any error, and the keySet call then throws NullPointerException.
		Map<String, String> map = test.getUser(args[0], filter);
		Iterator<String>it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = map.get(key);
			System.err.println(key+"="+value);
		}
	}

	/**
	 * Returns an empty map when neither base has a usable match, and null when binding or
	 * searching throws. The context is closed in both cases.
	 */
	public  Map<String, String> getUser(String emailAddress, String filter) {
		
		Map<String, String> map = new HashMap<String, String>();
		DirContext ctx = null;
		try {
			
		    Hashtable<String, Object> env = new Hashtable<String, Object>();
		    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		    env.put(Context.PROVIDER_URL, "ldap://" + ldapHost + ":" + ldapPort);
		
		    // Without a principal no credentials are supplied; with one, the bind uses the DN
		    // built from ldapAuthName.
		    if (ldapPrincipal != null) {
		    	env.put(Context.SECURITY_PRINCIPAL, "CN=" + ldapPrincipal + "," + ldapAuthName);
		    	env.put(Context.SECURITY_CREDENTIALS, ldapCredential);
		    }
		    ctx = new InitialDirContext(env);
		    
	        SearchControls controls = new SearchControls();
	        // ONELEVEL_SCOPE searches only the direct children of the base, so users kept in a
	        // separate container are found only by the second search below.
	        controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	        // mail is requested but not stored; only the user and name attributes are copied into
	        // the map.
	        String[] attributes = {ldapUserId, ldapUserName, "mail"};
	        controls.setReturningAttributes(attributes);
            NamingEnumeration ne = ctx.search(ldapUserBase, filter, controls);
        
            boolean found = false;

            while (ne.hasMore()) {
                SearchResult sr = (SearchResult)ne.next();
                Attributes answer = sr.getAttributes();
                NamingEnumeration ae = answer.getAll();
                while (ae.hasMore()) {
                    Attribute attr = (Attribute)ae.next();
                    NamingEnumeration en = attr.getAll();
                    // With several values or several matching entries, the last value read wins
                    // for each key.
                    while (en.hasMore()) {
                        Object o2 = en.next();
                        if (o2 ==null)	continue;
                        if(attr.getID().equals(ldapUserId) ){
                        	// Values are cast to String, and an attribute returned as binary
                        	// throws ClassCastException, which makes getUser return null.
                        	map.put("user", (String)o2);
                        }
                        else if(attr.getID().equals(ldapUserName) ){
                        	map.put("name", (String)o2);
                        }

                    }
                }
            }
            // The fallback depends only on the map being empty, so an entry found without either
            // attribute still triggers the second search.
            if (map.size()==0) {
        	    controls = new SearchControls();
        	    controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        	    attributes = new String[3]; attributes[0]=ldapUserId; attributes[1]=ldapUserName; attributes[2] = "mail";
        	    controls.setReturningAttributes(attributes);
                ne = ctx.search(ldapUserBase2, filter, controls);
        
                found = false;

                while (ne.hasMore()) {
                    SearchResult sr = (SearchResult)ne.next();
                    Attributes answer = sr.getAttributes();
                    NamingEnumeration ae = answer.getAll();
                    while (ae.hasMore()) {
                        Attribute attr = (Attribute)ae.next();
                        NamingEnumeration en = attr.getAll();
                        while (en.hasMore()) {
                            Object o2 = en.next();
                            if (o2 ==null)	continue;
                            if(attr.getID().equals(ldapUserId) ){
                            	map.put("user", (String)o2);
                            }
                            else if(attr.getID().equals(ldapUserName) ){
                            	map.put("name", (String)o2);
                            }

                        }
                    }
                }
            }
            
		    return map;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			if (ctx != null) {
				try { ctx.close(); } catch (Exception e) { }
			}
		}
		
	}

	/**
	 * With all false, mail, name, displayName and proxyAddresses of each direct child go into a
	 * four-slot array in that order. With all true every attribute is requested and printed, but
	 * no arrays are built, so the list comes back empty. Bind and search errors propagate to the
	 * caller.
	 */
	public  ArrayList<String[]> getAllUsers(boolean all) throws Exception {

		ArrayList<String[]> list = new ArrayList<String[]>();
		String[] ret = new String[] {"mail", "name", "displayName", "proxyAddresses"};
		if (all)	ret = null;

	    Hashtable<String, Object> env = new Hashtable<String, Object>();
	    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	    env.put(Context.PROVIDER_URL, "ldap://" + ldapHost + ":" + ldapPort);
	
	    if (ldapPrincipal != null) {
	    	env.put(Context.SECURITY_PRINCIPAL, "CN=" + ldapPrincipal + "," + ldapAuthName);
	    	env.put(Context.SECURITY_CREDENTIALS, ldapCredential);
	    }
	    DirContext ctx = new InitialDirContext(env);
	    
	    try {
        // An empty set of matching attributes selects every object in the base context.
        NamingEnumeration ne = ctx.search(ldapUserBase, new BasicAttributes(true), ret);

        while (ne.hasMore()) {
            SearchResult sr = (SearchResult)ne.next();
            Attributes answer = sr.getAttributes();
            String[] t = null;
            if (ret != null)	t = new String[ret.length];
            
            System.err.println(sr.getName()+" -------------------------------");
            NamingEnumeration ae = answer.getAll();
	    	while (ae.hasMore()) {
                Attribute attr = (Attribute)ae.next();
                System.err.println("ID="+attr.getID());
                NamingEnumeration en = attr.getAll();
                while (en.hasMore()) {
                    Object o2 = en.next();
                    if (o2 ==null)	continue;
                    System.err.println("  object is "+o2.getClass().getName() );
                	if (o2 instanceof byte[]) {
                		// Binary values are turned into text with the platform default charset.
                		o2 = new String(((byte[]) o2));
                	}
                    System.err.println("  "+o2.toString() );
                    for (int ii=0; ret != null && ii<ret.length; ii++ ) {
                    	// For a multi-valued attribute such as proxyAddresses, each value
                    	// overwrites the slot, so the last one is kept.
                    	if (ret[ii].equals(attr.getID()) && t != null)	t[ii] = o2.toString();
                    }
                }
            }
            // Slot 0 is mail, so entries without a mail value are dropped.
            if (t != null && t[0] != null)	list.add(t);
        }
	    return list;
	    } finally {
	    	ctx.close();
	    }
	}
}
