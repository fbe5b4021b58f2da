/*
 * Declares the client-side contract of a Binder service that stores, queries and subscribes to
 * device and service profiles, and supplies Proxy2, which turns each method call into a Binder
 * transaction. Every proxy method follows one pattern. It obtains a request and a reply Parcel,
 * writes the interface token and then the arguments in a fixed order, and calls transact on the
 * held IBinder with a method-specific code. It then lets readException rethrow any remote failure
 * and decodes the reply. The write order and code of each method must match the remote side
 * exactly, because Parcel fields are read back by position, not by name.
 */
package profile.service;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.profile.container.ObjectContainer;
import com.huawei.profile.profile.DeviceProfile;
import com.huawei.profile.profile.DeviceProfileEx;
import com.huawei.profile.profile.ServiceCharacteristicProfile;
import com.huawei.profile.profile.ServiceProfile;
import com.huawei.profile.subscription.deviceinfo.SubscribeInfo;

import java.util.List;

/**
 * Every method can throw RemoteException, either when the Binder call itself fails or when the
 * service reports an exception that the proxy's readException rethrows locally.
 */
public interface ProfileServiceCall extends IInterface {
	public boolean reportDeviceProfile(String packageName, DeviceProfile dpData)
			throws RemoteException;
	public boolean deleteProfileItem(String packageName, String itemId, String receivedClass)
			throws RemoteException;
	public boolean updateServiceProfile(String packageName, String serviceName,
			ServiceProfile serviceProfile) throws RemoteException;
	public ObjectContainer fetchProfileObjects(String packageName, String objectsIndex,
			List<String> filters) throws RemoteException;
	public Bundle subscribeProfiles(String packageName, List<SubscribeInfo> profilesList,
			ComponentName secondComponent, Bundle extras) throws RemoteException;
	public List<DeviceProfileEx> getDeviceProfiles(String packageName, List<String> filters,
			boolean isNeedSubscribe, int subscribeReportRate, Bundle subscribeReportStrategy)
			throws RemoteException;
	public boolean setCharacteristicProfile(String packageName, String serviceName, String value,
			ServiceCharacteristicProfile serviceCharacteristicProfile) throws RemoteException;
	public boolean isProfileEnabled(String packageName, String receivedClass) throws RemoteException;
	public boolean addDeviceProfile(String packageName, DeviceProfile dpData) throws RemoteException;
	public Bundle unsubscribeProfiles(String packageName, List<SubscribeInfo> subscribeList,
			ComponentName secondComponent, Bundle extras) throws RemoteException;
	public ServiceCharacteristicProfile getCharacteristicProfile(String packageName,
			String serviceName, String value, boolean isNeedSubscribe, int subscribeReportRate,
			Bundle subscribeReportStrategy) throws RemoteException;
	public Bundle getProfileStatus(String packageName, String serviceName, List<String> filters,
			boolean getProfileChange, Bundle subscribeReportStrategy) throws RemoteException;

	/**
	 * Abstract Binder base holding the NO_ERROR constant and the nested proxy; a concrete subclass
	 * must supply the interface methods itself.
	 */
	public abstract static class Stub extends Binder implements ProfileServiceCall {
		public static final int NO_ERROR = 0;

		public static final class Proxy2 implements ProfileServiceCall { 

			/**
			 * Binder handle of the remote service: every proxy call is sent through it and
			 * asBinder returns it, so it must be non-null before any method is used.
			 */
			public IBinder remote;

			public Proxy2(IBinder remoteInstance) {  
				this.remote = remoteInstance;
			}

			@Override
			public final IBinder asBinder() {  
				return remote;
			}

			@Override
			public final boolean reportDeviceProfile(String packageName, DeviceProfile dpData)
					throws RemoteException {

				// Both Parcels come from a shared pool through obtain and are handed back by
				// recycle in the finally block, even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					// The token is written first so the receiver's enforceInterface can check that
					// the call targets this interface before it reads any argument.
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);

					// A nullable Parcelable is sent behind a presence flag: 1 followed by the
					// object's fields, or 0 alone when it is null, so the receiver knows whether
					// an object follows.
					if(dpData != null) {  
						data.writeInt(1);  
						dpData.writeToParcel(data, 0);  
					} else {  
						data.writeInt(0);
					} 

					// Code 20 selects this operation on the service side; flags 0 make the call
					// blocking and two-way, so reply is filled before transact returns.
					if (!remote.transact(20, data, reply, 0) ) {  
						int status = NO_ERROR;
					}
					// readException must come before the result: it consumes the status header,
					// throws if the service reported an exception, and leaves the reply positioned
					// at the return value.
					reply.readException();  
					// The boolean result travels as an int; any nonzero value gives true, so a
					// reply of 1 or 5 returns true and only 0 returns false.
					int code = reply.readInt();
					if (0 == code) {
						return false;
					} else {
						return true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean isProfileEnabled(String packageName, String profileName)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					data.writeString(profileName);

					// Only the two strings follow the token, with no presence flag, and code 9
					// selects this query.
					if (!remote.transact(9, data, reply, 0) ) { 
						int status = NO_ERROR;
					}
					reply.readException();  
					int code = reply.readInt();
					if (0 == code) {
						return false;
					} else {
						return true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean setCharacteristicProfile(String packageName, String deviceId,
					String profileId, ServiceCharacteristicProfile serviceCharacteristicProfile)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					data.writeString(deviceId);
					// The three strings precede the presence flag, in the order the service reads
					// them; code 3 selects this call.
					data.writeString(profileId);

					if(serviceCharacteristicProfile != null) {  
						data.writeInt(1);  

						serviceCharacteristicProfile.writeToParcel(data, 0);  
					}  
					else{  
						data.writeInt(0);  
					} 
					if (!remote.transact(3, data, reply, 0) ) {  
						int status = NO_ERROR;
					}
					reply.readException();  
					int code = reply.readInt();
					if (0 == code) {
						return false;
					} else {
						return true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean addDeviceProfile(String packageName, DeviceProfile dpData)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					if(dpData != null) {  
						data.writeInt(1);  
						dpData.writeToParcel(data, 0);  
					}  
					else{  
						data.writeInt(0);  
					} 
					// Same layout as reportDeviceProfile, a string and a flagged DeviceProfile,
					// but code 1 selects a different operation.
					if (!remote.transact(1, data, reply, 0) ) {  
						int status = NO_ERROR;
					}
					reply.readException();  
					int code = reply.readInt();
					if (0 == code) {
						return false;
					} else {
						return true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean updateServiceProfile(String packageName, String profileId,
					ServiceProfile serviceProfile) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					data.writeString(profileId);

					if(serviceProfile != null) {  
						data.writeInt(1);  

						serviceProfile.writeToParcel(data, 0);
					} else{  
						data.writeInt(0);  
					} 
					// Code 2 selects the update; the profile id string comes before the flagged
					// ServiceProfile.
					if (!remote.transact(2, data, reply, 0) ) {  
						int status = NO_ERROR;
					}
					reply.readException();  
					int code = reply.readInt();
					if (0 == code) {
						return false;
					} else {
						return true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final List<DeviceProfileEx> getDeviceProfiles(String packageName,
					List<String> deviceIdList, boolean isNeedSubscribe, int subscribeReportRate, Bundle subscribeReportStrategy)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					// writeStringList writes the element count and then each string; a null list
					// is written as count -1.
					data.writeStringList(deviceIdList);
					
					// Booleans travel as int 1 or 0, so isNeedSubscribe true writes 1 and false
					// writes 0.
					int flag = isNeedSubscribe ? 1 : 0;
					data.writeInt(flag);
					
					// The report rate is sent as given, with no range check on this side, before
					// the strategy's presence flag.
					data.writeInt(subscribeReportRate);
					if(subscribeReportStrategy != null) {  
						data.writeInt(1);  
						subscribeReportStrategy.writeToParcel(data, 0);  
					}  
					else{  
						data.writeInt(0);  
					} 
					if (!remote.transact(25, data, reply, 0) ) {  
						int status = NO_ERROR;
					}
					reply.readException(); 
					// The reply holds a typed list: createTypedArrayList reads a count and then
					// each DeviceProfileEx through its CREATOR, returning null when the count is
					// -1. The list is built before the finally block recycles the reply.
					return reply.createTypedArrayList(DeviceProfileEx.CREATOR);

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final boolean deleteProfileItem(String packageName, String deviceId,
					String deviceProfileId) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					data.writeString(deviceId);
					data.writeString(deviceProfileId);

					// Only three strings are sent, with no Parcelable, so no presence flag is
					// written; code 21 selects the deletion.
					if (!remote.transact(21, data, reply, 0) ) {
						int status = NO_ERROR;
					}

					reply.readException();  
					int code = reply.readInt();
					if (0 == code) {
						return false;
					} else {
						return true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final  ObjectContainer fetchProfileObjects(String packageName, String objectsIndex,
					List<String> objectNames) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					data.writeString(objectsIndex);
					data.writeStringList(objectNames);

					if (!remote.transact(19, data, reply, 0) ) {  
						int status = NO_ERROR;
					}
					reply.readException();  
					// Here a nonzero int marks an ObjectContainer following in the reply; 0 means
					// none was sent and null is returned.
					int code = reply.readInt();
					if (0 != code) {
						return  ObjectContainer.CREATOR.createFromParcel(reply);
					} else {
						return null;
					}
				} finally {  
					reply.recycle();  
					data.recycle();;  
				}
			}

			@Override
            public final Bundle subscribeProfiles(String packageName,
                    List<SubscribeInfo> profilesList, ComponentName secondComponent, Bundle extras) throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
                    data.writeString(packageName);
                    // writeTypedList writes a count and then each SubscribeInfo; a null list is
                    // written as count -1.
                    data.writeTypedList(profilesList);
                    
                    // Two presence flags follow the list, one per nullable argument, ComponentName
                    // first and extras second, matching the receiver's read order.
                    if(secondComponent != null) {  
                    	data.writeInt(1);  
                    	secondComponent.writeToParcel(data, 0);
                    } else {  
                    	data.writeInt(0);  
                    }
                    
                    if(extras != null) {  
                    	data.writeInt(1);  
                    	extras.writeToParcel(data, 0);  
                    }  
                    else{  
                    	data.writeInt(0);  
                    }
                    
                    // Code 35 selects subscription; the Bundle reply is decoded before the Parcels
                    // are recycled, so the returned object does not depend on them.
                    if (!remote.transact(35, data, reply, 0) ) {
                        int status = NO_ERROR;
                    }
                    reply.readException();  

                    Bundle bundle;
                    // A nonzero flag means a Bundle follows and Bundle.CREATOR rebuilds it from
                    // the reply; 0 returns null.
                    if (0 != reply.readInt()) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                        return bundle;
                    } else {
                        return null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

			@Override
            public final Bundle unsubscribeProfiles(String packageName,
                    List<SubscribeInfo> subscribeList, ComponentName secondComponent, Bundle extras)
                    throws RemoteException {

                // Mirrors subscribeProfiles argument for argument; only transaction code 34 tells
                // the service to unsubscribe instead.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
                    data.writeString(packageName);
                    data.writeTypedList(subscribeList);

                    if(secondComponent != null) {  
                    	data.writeInt(1);  
                    	secondComponent.writeToParcel(data, 0);
                    } else {  
                    	data.writeInt(0);  
                    }
                    
                    if(extras != null) {
                    	data.writeInt(1);
                    	extras.writeToParcel(data, 0);
                    } else {
                    	data.writeInt(0);
                    }
                    
                    if (!remote.transact(34, data, reply, 0) ) {
                        int status = NO_ERROR;
                    }
                    reply.readException();  

                    Bundle bundle;
                    if (0 != reply.readInt()) {
                        bundle = Bundle.CREATOR.createFromParcel(reply);
                        return bundle;
                    } else {
                        return null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

			@Override
			public final ServiceCharacteristicProfile getCharacteristicProfile(String packageName, String deviceId,
					String profileId, boolean isNeedSubscribe, int subscribeReportRate, Bundle subscribeReportStrategy)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					data.writeString(deviceId);
					data.writeString(profileId);
					
					// Same layout as getDeviceProfiles after the strings: subscribe flag, rate,
					// then flagged strategy, but with device and profile id strings in place of a
					// list.
					int flag = isNeedSubscribe ? 1 : 0;
					data.writeInt(flag);
					
					data.writeInt(subscribeReportRate);
					if(subscribeReportStrategy != null) {  
						data.writeInt(1);  
						subscribeReportStrategy.writeToParcel(data, 0);  
					}  
					else{  
						data.writeInt(0);  
					}
					
					// Code 38 selects this query; the reply carries a flagged
					// ServiceCharacteristicProfile.
					if (!remote.transact(38, data, reply, 0) ) {  
						int status = NO_ERROR;
					}
					reply.readException();  

					ServiceCharacteristicProfile nline;

					if (0 != reply.readInt()) {
						nline = ServiceCharacteristicProfile.CREATOR.createFromParcel(reply);
						return nline;
					} else {
						return null;
					}

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final Bundle getProfileStatus(String packageName, String deviceId,
					List<String> receivedClass, boolean isNeedServiceData, Bundle subscribeReportStrategy)
					throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.huawei.profile.service.IProfileServiceCall");
					data.writeString(packageName);
					data.writeString(deviceId);
					data.writeStringList(receivedClass);
					
					// Unlike the other subscribe-style calls, no rate int sits between this flag
					// and the strategy's presence flag; code 39 selects this query.
					int flag = isNeedServiceData ? 1 : 0;
					data.writeInt(flag);
					
					if(subscribeReportStrategy != null) {  
						data.writeInt(1);  
						subscribeReportStrategy.writeToParcel(data, 0);  
					}  
					else{  
						data.writeInt(0);  
					}
					
					if (!remote.transact(39, data, reply, 0) ) {
						int status = NO_ERROR;
					}
					reply.readException();  

					Bundle bundle;
					if (0 != reply.readInt()) {
						bundle = Bundle.CREATOR.createFromParcel(reply);
						return bundle;
					} else {
						return null;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

		}
	}

}
