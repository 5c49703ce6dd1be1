/*
 * Response shape: an int Status, an array of name/value string pairs, and an Address with
 * province, city and district, all public and mutable.
 */
package top.itembox.fbox.model.hmi;

public class HmiOutsideVariableResponse {

    public int Status;

    public static class Address {
        public String province;
        public String city;
        public String district;
    }

    public static class Variable {
        public String name;
        public String value;
    }

    public Variable[] variables;
    public Address address;
}
