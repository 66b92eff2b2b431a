package com.app.pro.model

/** A VPN server; ovpn is the path of its .ovpn config file. */
data class Server(
    val country: String,
    val ovpn: String,
    val ovpnUserName: String,
    val ovpnUserPassword: String,
)
