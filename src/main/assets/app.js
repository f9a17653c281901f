/* What the Java side calls (javascript:App...) and the buttons that call it (Bridge). */
var App = {
    netState: {
        /* robots announce again: start a new list */
        onResume: function () {
            document.getElementById('robots').innerHTML = '';
        },
        /* text is the robot's host */
        foundDevice: function (text) {
            var list = document.getElementById('robots');
            if (document.getElementById('robot-' + text)) {
                return;
            }
            var item = document.createElement('li');
            item.id = 'robot-' + text;
            item.appendChild(document.createTextNode(text + ' '));
            var button = document.createElement('button');
            button.textContent = list.getAttribute('data-update');
            button.onclick = function () {
                if (!Bridge.firmwareUploadTo(text)) {
                    App.advancedConfigView.show(list.getAttribute('data-busy'));
                }
            };
            item.appendChild(button);
            list.appendChild(item);
        }
    },
    advancedConfigView: {
        show: function (text) {
            document.getElementById('firmup').textContent = text;
        },
        progressFirmup: function (seg, end) {
            App.advancedConfigView.show(seg + ' / ' + end);
        },
        finishFirmup: function () {
            App.advancedConfigView.show(document.getElementById('firmup').getAttribute('data-done'));
        }
    }
};
