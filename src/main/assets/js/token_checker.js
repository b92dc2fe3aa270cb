function checkToken() {
    var element = document.getElementById('token');
    if (element && element.textContent.trim().length > 0) {
        interception.foundToken(element.textContent.trim());
    }
}
