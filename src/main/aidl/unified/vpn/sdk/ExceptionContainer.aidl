package unified.vpn.sdk;

parcelable ExceptionContainer;
