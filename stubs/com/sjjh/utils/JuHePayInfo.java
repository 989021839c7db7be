/* Stand-in for the JuHe login/pay SDK's order data (the SDK is not part of this repository). */
package com.sjjh.utils;

public class JuHePayInfo {
    private String productName;
    private String productId;
    private String cpOrderId;
    private String productDesc;
    private String productPrice;
    private String productNumber;
    private String extra;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;

    public void setProductName(String v) { productName = v; }
    public void setProductId(String v) { productId = v; }
    public void setCpOrderId(String v) { cpOrderId = v; }
    public void setProductDesc(String v) { productDesc = v; }
    public void setProductPrice(String v) { productPrice = v; }
    public void setProductNumber(String v) { productNumber = v; }
    public void setExtra(String v) { extra = v; }
    public void setRoleId(String v) { roleId = v; }
    public void setRoleName(String v) { roleName = v; }
    public void setRoleLevel(String v) { roleLevel = v; }
    public void setServerId(String v) { serverId = v; }
    public void setServerName(String v) { serverName = v; }

    public String getCpOrderId() { return cpOrderId; }

    @Override
    public String toString() {
        return "order=" + cpOrderId + " product=" + productId + " (" + productName + ", " + productDesc + ") x"
                + productNumber + " price=" + productPrice + " extra=" + extra + " role=" + roleId + "/"
                + roleName + "/" + roleLevel + " server=" + serverId + "/" + serverName;
    }
}
