/*
 * Contract for report extensions: process receives an id, a base path and parameter rows.
 */
package zenvizo.spamwars;

import java.util.List;

public interface ReportPlugin {
    public void process (String uid,String basePath,List<String[]> parameters);
}
