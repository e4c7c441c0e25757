package com.example.hutaoappv1.network.domain

/** 域名健康状态：探测或业务请求失败后为 DISABLED，探测成功后恢复 HEALTHY。 */
enum class DomainHealth { HEALTHY, DISABLED }
