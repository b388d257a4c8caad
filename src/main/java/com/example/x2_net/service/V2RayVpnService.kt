package com.example.x2_net.service

import android.net.VpnService

class V2RayVpnService : VpnService()
