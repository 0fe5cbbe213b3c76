/*
 * Callback that receives a network address and port, both as raw text.
 */
package app.adapter;

public interface AddressListener
{
    void onAddressEntered(String address, String port);
}
