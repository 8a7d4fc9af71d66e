var n = 0;
function s(x) { return x == null ? null : String(x); }
window.MiAPI = {
    pay: function (order, callback) {
        var id = "MiAPI_" + (++n);
        window[id] = function (code) { delete window[id]; callback(code); };
        module.pay(String(order.orderId), order.amount, id, s(order.extra), s(order.lv), s(order.roleName),
            s(order.roleId), s(order.sid), s(order.vip), s(order.clanName), s(order.balance));
    }
};
