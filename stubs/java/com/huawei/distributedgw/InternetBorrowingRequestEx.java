// Stand-in for the phone's distributed gateway (network sharing) system service (not available off the phone): a request to borrow a peer's internet
package com.huawei.distributedgw;

public class InternetBorrowingRequestEx {
}
