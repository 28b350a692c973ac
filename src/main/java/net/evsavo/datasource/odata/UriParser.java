package net.evsavo.datasource.odata;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * This class contains methods for parsing an OData query and extracting its elements.
 * Note that the order of queries does not matter but the order of resources does.
 * 
 * Test constructor:
 * UriParser parser =
 * new UriParser("salesorder?$filter=orderno eq 1013&$select=soldto");
 * Use it in a for loop to see a list of parts
 *
 */
public class UriParser {
	private String resourcePath;
	private String query;
	private String serviceOp;

	public UriParser(String uri) 
	{  
		if (hasQueries(uri))
			{
				// Splitting on '$' keeps everything before the first '$' as the resource or
				// service operation; each later piece is a query option with its '$' stripped, so
				// the loop below rebuilds the query string by adding the '$' back.
				String[] baseUri = uri.split("\\$");
				String resourceOrServiceOp = baseUri[0];
				
				query = "";
				for (int i = 1; i < baseUri.length; i++)
					{
					query = query + "$" + baseUri[i];
					}
				if (hasServiceOp(resourceOrServiceOp))
					{
					serviceOp = baseUri[0];
					resourcePath = null;
					}
				else
					{
					resourcePath = baseUri[0];
					serviceOp = null;
					// A query string normally leaves a trailing '?' on the resource part, e.g.
					// "salesorder?" becomes "salesorder".
					if (resourcePath.indexOf('?') == resourcePath.length() - 1)
						resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
					}
			}
		else // there are no queries
			{
			if (hasServiceOp(uri))
					{
					serviceOp = uri;
					resourcePath = null;
					}
				else
					{
					resourcePath = uri;
					serviceOp = null;
					if (resourcePath.indexOf('?') == resourcePath.length() - 1) 
						resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
					}
				query = null;
			}
	}
	
	public boolean hasServiceOp (String resourceOrServiceOp) 
	{	
		 int qMark = resourceOrServiceOp.indexOf('?');
		 int dSign = resourceOrServiceOp.indexOf('$');
		 int amp = resourceOrServiceOp.indexOf('&');
		
		// A '?' as the last character only separates the path from queries, so it does not mark a
		// service operation.
		if (qMark == resourceOrServiceOp.length() - 1) return false;
		// more than 1 but no queries
		if (qMark == -1 && dSign == -1 && amp == -1 && 
		(resourceOrServiceOp.matches(".*\\(.+\\).*"))) return false;
		// single service op or service op w/single query
		if (qMark + 1 == amp && amp + 1 == dSign) return true;
		// single resource w/ single query
		if (qMark == dSign - 1) return false;
		// service op w/ queries
		if (qMark >= 0 && qMark < resourceOrServiceOp.length() - 1) return true;
		// No '?' at all, or a '?' that does not fit the shapes above, counts as a plain resource.
		return false;
	}
	
	// return the value of the query searched, or an empty string if it is not there
	public String hasQuery (String query) {
		List queriesList = queryList();
		ListIterator it = queriesList.listIterator();
		while(it.hasNext()) {
			// Splits on every '=', so only the text between the first and second '=' is returned;
			// an option with no '=' makes temp[1] throw ArrayIndexOutOfBoundsException when its
			// name matches.
			String[] temp = ((String) it.next()).split("=");
			if (temp[0].equals(query)) return temp[1];
		}
		return "";
	}

	
	private boolean hasQueries(String uri) {
		int index = uri.indexOf('$');
		// A '$' that is the last character does not count as the start of a query.
		if (index >= 0 && index < uri.length() - 1) return true; //assuming no resource is just $
		else return false;
	}
	
	// return a list of the queries. empty list = there are no queries
	public List queryList () {
		if (query == null) return new LinkedList(); // empty list
		List queriesList = new LinkedList(Arrays.asList(query.split("\\$"))); //Regexp thing for $
	//remove the first empty element
		if (queriesList.get(0).equals("")) queriesList.remove(0);
		//Check if there is a & at the end and remove that if there is
		ListIterator it = queriesList.listIterator();
		while(it.hasNext()) 
			{
			String query = (String) it.next();
			// The piece "$value" is skipped when trimming a trailing '&'.
			if (query.equals("$value")) continue;
			else 
				if (!query.endsWith("&")) continue;
				else
				it.set(query.substring(0, query.length() - 1));
			}
		return queriesList;
	}
	// This will return a list of Strings, one string for each resource. 
	// This assumes a resource is never null. If it is null, then no resources at all.
	public List resourcesList () {
		// Throws NullPointerException when the URI was parsed as a service operation, because
		// resourcePath is then null.
		return Arrays.asList(resourcePath.split("/"));
	}
	public List serviceOpParamsList() 
	{
		LinkedList params = new LinkedList();
		if  (serviceOp == null || serviceOp.length() == 0) 
			return params;
		String[] splitIt = serviceOp.split("\\?");
		// Returns an empty list when the operation has no '?' or nothing follows it.
		if(splitIt.length == 1 || splitIt[1].length() == 0)
			return params;
		String[] parameters = splitIt[1].split("\\&");
		for(int i = 0; i < parameters.length; i++)
		{ params.add(parameters[i]);}
		return params;
	}
	// this will return a single string, even if there are multiple resources.
	// if there are no resources, this will return the service operation, or null if there is none.
	public String resources() {
		if (resourcePath == null) {
			if (serviceOp != null) return serviceOp;
			else return null;
		}
		else return resourcePath;
	}
	public Boolean hasResources() {
		if (resourcePath == null) return false;
		else return true;
	}
	public String queries() {
		if (query == null) return null;
		else return query;
	}
	// this will return the whole service operation as a single string.
	// if there is no service operation, this will return null.
	public String serviceOp() {
		if (serviceOp == null) return null;
		else return serviceOp;
	}
	// this will return the name of a serviceOperation
	
	public String serviceOpName()
	{
	  if (serviceOp == null) return null;
	  else 
		{
		String op[] = serviceOp.split("\\?");
		return op[0];
		}
	}
	
	public static String encodeURLforOData(String s)
	{
		// Only spaces are encoded; every other character is left unchanged.
		return s.replace(" ",  "%20");
	}
}
