/*
 * Holds a JWT token together with its key and a user id.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class ValitionJwtTokenVO {
    public String jwtToken;
    public String jwtkey;
    public String userId;
}
